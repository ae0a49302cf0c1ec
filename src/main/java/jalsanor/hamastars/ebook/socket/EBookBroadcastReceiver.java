package jalsanor.hamastars.ebook.socket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.MeetingHub.Web.MeetingHubDownloader;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.DataTypeOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.classroom.StudentButtonBoard;

/**
 * 電子書同步接收器：the reader's receiver of the sync service. Main registers it
 * (Controller.myBroadcastReceiver) for Config.PackageName + "MAIN_RECEIVER", the broadcast with
 * which ServiceManager hands on everything the sync server sends, and with which the toolbar and
 * the lobby talk to the reader. Each message is carried out on the reader (Main.controller):
 * <ul>
 * <li>a receiver follows the sender: book, page turns, animations, page and book notes, object
 * actions, screenshots, the shared browser, exams;</li>
 * <li>a sender (or an observed member) answers the requests of the room: book name, page, notes,
 * zoom, played animations, screenshot;</li>
 * <li>connection state: sync state, lost connections, reconnect and retry dialogs, errors,
 * stopping and starting the service, desktop capture and video.</li>
 * </ul>
 * SetSyncState carries int32 state (0 = not syncing, 1 = sender, 2 = receiver), then optionally
 * int32 host (1 = this member is the room's host) and int32 observed (1 = the host watches this
 * member); see setSyncState.
 */
public class EBookBroadcastReceiver extends BroadcastReceiver {
	static final String DEV = "EBookBroadcastReceiver";
	/**
	 * Group 1 is a signed page number, group 2 an identifier without commas, and group 3 the rest.
	 * DOTALL lets the command span lines. For example, "3,btn01,play" gives page 3, identifier
	 * "btn01" and command "play".
	 */
	private static final Pattern BOOK_SYNC_PATTERN = Pattern.compile("^(-?\\d+),([^,]*),(.*)$", Pattern.DOTALL);

	/** the sender's page as a picture (ShowScreenshot), over the book */
	private ImageView screenshotView = null;
	/** the desktop capture of the host, over everything */
	private ImageView desktopView = null;
	/** the answer bar of an exam the sender started */
	private StudentButtonBoard studentButtonBoard = null;
	private AlertDialog retryDialog = null;
	/**
	 * Bound to the main looper, so work posted from the download thread touches views on the UI
	 * thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/** how long a book being opened for the sender is not opened again */
	private static final long openBookWaitMillis = 10000;
	/** the book last opened for the sender, and when (one for every reader, old and new) */
	private static String openingBookName = null;
	private static long openingBookTime = 0;
	/** the reader that registered the receiver */
	private Activity activity;

	public EBookBroadcastReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;
		// the reader starts the activities and shows the messages while it lives
		Context context = (activity != null && !activity.isFinishing()) ? activity : receiverContext;
		// Only the first key found is handled, in this order. Any exception is only logged, so a
		// malformed message is dropped rather than ending the app.
		try {
			if (bundle.containsKey("ReconnectWaitingDialog")) {
				showReconnectWaiting(bundle.getBoolean("ReconnectWaitingDialog"));
			} else if (bundle.containsKey("RetryDialog")) {
				showRetryDialog(context, bundle.getString("RetryDialog"));
			} else if (bundle.containsKey("ErrorMessage")) {
				showErrorMessage(context, bundle.getString("ErrorMessage"));
			} else if (bundle.containsKey("SetDesktopSync")) {
				desktopSync(bundle.getString("SetDesktopSync"));
			} else if (bundle.containsKey("VideoStream")) {
				if (GlobalSetting.webCamView != null)
					GlobalSetting.webCamView.showRemoteFrame(bundle.getByteArray("ByteArray"));
			} else if (bundle.containsKey("BookSyncMessage")) {
				receiveBookSyncMessage(bundle.getString("BookSyncMessage"), bundle.getString("BookPageIndex"));
			} else if (bundle.containsKey("ApplicationSyncMessage")) {
				receiveApplicationSyncMessage(context, bundle.getString("ApplicationSyncMessage"));
			} else if (bundle.containsKey("OpenBook")) {
				// The book is opened by name with no version to compare.
				openBook(context, bundle.getString("BookName"), null);
			} else if (bundle.containsKey("StopService")) {
				stopService(context);
			} else if (bundle.containsKey("StartServiceManager")) {
				startService(context);
			} else if (bundle.containsKey("Message")) {
				receiveMessage(context, bundle);
			}
		} catch (Exception e) {
			Log.e(DEV, "onReceive " + e.toString(), e);
		}
	}

	//#region Message
	private void receiveMessage(Context context, Bundle bundle) {
		String messageText = bundle.getString("Message");
		// The text commands are checked before the numeric ones. A null Message fails these equals
		// checks, and parseInt below throws NumberFormatException for null.
		if (GlobalSetting.serviceMessageSendAllBookInfo.equals(messageText)) {
			// Only a sender, or an observed member, answers with its book information.
			if (isSender())
				sendAllBookInfo(context);
			return;
		}
		if (GlobalSetting.serviceMessageDownloadAllBook.equals(messageText)) {
			downloadAllBook(context);
			return;
		}
		if (GlobalSetting.serviceMessageLobbyStart.equals(messageText)) {
			startLobby(context, "LobbyView");
			return;
		}
		if (GlobalSetting.serviceMessageLobbyStartConsoleView.equals(messageText)) {
			startLobby(context, "ConsoleView");
			return;
		}

		ScreenSyncMessage message;
		try {
			message = ScreenSyncMessage.fromInteger(Integer.parseInt(messageText));
		} catch (NumberFormatException e) {
			Log.e(DEV, "unknown message " + messageText);
			return;
		}
		String optionMsg = bundle.getString("optionMsg");
		// An empty string lets the cases below compare and split the option without null checks.
		if (optionMsg == null)
			optionMsg = "";
		String senderUID = bundle.getString("UID");
		Log.d(DEV, "receive " + message + " option length=" + optionMsg.length() + " UID=" + senderUID);

		// These messages are handled even when no book is open.
		switch (message) {
		//#region 連線狀態
		case screenSyncMessageSetSyncState:
		case connectionMessageSetSyncState:
			onSyncStateChanged(context, bundle.getByteArray("ByteArray"));
			return;
		case screenSyncSocketFailed:
		case socketTimeoutException:
			// A failure that arrives while a newer connection is up belongs to the replaced
			// connection, so sync must not stop.
			if (ServiceManager.isConnected) {
				// the end of a connection that was replaced by a newer one
				Log.d(DEV, "failure of an old connection: " + message);
				return;
			}
			new ToastMsg(context, Utility.getString("syncConnectFail", "同步連線中斷"));
			stopService(context);
			return;
		case screenSyncMessageCloseConnection:
		case connectionMessageCloseConnection:
			new ToastMsg(context, Utility.getString("syncClosed", "同步已結束"));
			stopService(context);
			return;
		//#endregion

		//#region 瀏覽器
		case browserSyncMessageOpenBrowser:
		case browserSyncMessageScrollBrowser:
		case browserSyncMessageRequestURL:
		case browserSyncMessageRequestBrowserScroll:
			receiveBrowserSyncMessage(context, message, optionMsg, bundle.getString("BrowserURLString"), bundle.getString("BrowserScrollString"));
			return;
		//#endregion
		default:
			break;
		}

		// Every message from here on works on the open reader.
		if (Main.controller == null) {
			Log.d(DEV, "no book open for " + message);
			return;
		}

		//#region 發送端回應請求
		switch (message) {
		case screenSyncMessageRequestBookName:
			if (isSender())
				sendOpenBook(context);
			return;
		case screenSyncMessageRequestPageIndex:
			if (isSender())
				Main.controller.sendBroadcast(ScreenSyncMessage.screenSyncMessageJumpPage, String.valueOf(Main.controller.CurrentSlice));
			return;
		case screenSyncMessageRequestBookNote:
			if (isSender())
				Main.controller.sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, Main.controller.getWholeBookNoteXMLString());
			return;
		case screenSyncMessageRequestScaleMothBoard:
		case screenSyncMessageRequestScrollMotherBoard:
		case screenSyncMessageRequestScaleAndScrollMotherBoard:
			// All three requests get the same answer: the current page together with the zoom.
			if (isSender())
				sendScale(context);
			return;
		case screenSyncMessageRequestPlayedAnimations:
			if (isSender())
				sendPlayedAnimations();
			return;
		case screenSyncMessageRequestScreenshot:
			if (isSender())
				Main.controller.sendScreenSyncMessageShowScreenshot();
			return;
		default:
			break;
		}
		//#endregion

		//#region 接收端跟隨
		if (senderUID != null && !senderUID.equals(GlobalSetting.UID))
			GlobalSetting.currentStreamUID = senderUID;
		// the sender went back from the shared browser to its book
		if (GlobalSetting.currentActivity instanceof SyncWebviewActivity
				&& (message == ScreenSyncMessage.screenSyncMessageOpenBook || message == ScreenSyncMessage.screenSyncMessageJumpPage
				|| message == ScreenSyncMessage.screenSyncMessageNextPage || message == ScreenSyncMessage.screenSyncMessagePrevPage
				|| message == ScreenSyncMessage.screenSyncMessageRetuenBookcase))
			((SyncWebviewActivity) GlobalSetting.currentActivity).closeBySync();

		// The book name always comes first, so OpenBook can switch books before the page or notes
		// of the new book arrive.
		switch (message) {
		case screenSyncMessageOpenBook:
			openBook(context, optionMsg, bundle.getString("BookVersion"));
			break;
		case screenSyncMessageJumpPage:
			// The variable page is declared in this case and reused by the next two, which share
			// the switch block's scope. Each case assigns it before use.
			Integer page = parsePage(optionMsg);
			if (page != null)
				Main.controller.jumpPage(page);
			break;
		case screenSyncMessageNextPage:
			page = parsePage(optionMsg);
			if (page != null)
				Main.controller.nextPage(page);
			break;
		case screenSyncMessagePrevPage:
			page = parsePage(optionMsg);
			if (page != null)
				Main.controller.prevPage(page);
			break;
		case screenSyncMessagePlayAnimation:
			if (Main.controller.imageSection != null)
				Main.controller.imageSection.playAnimationSet(optionMsg);
			break;
		case screenSyncMessageSyncPageNote:
		case noteSyncMessageDraw:
			// An empty page note is ignored rather than applied as a cleared page.
			if (!optionMsg.equals(""))
				Main.controller.changeSinglePageNoteByString(optionMsg);
			break;
		case screenSyncMessageSyncBookNote:
			Main.controller.changeNoteSourceByString(optionMsg);
			break;
		case screenSyncMessageShowScreenshot:
			// ShowScreenshot carries no image of its own. It shows the bytes stored by the last
			// SyncScreenShot and creates the view if needed.
			if (bundle.getBoolean("ContainScreenshotImageString", false))
				showScreenshot(GlobalSetting.ScreenshotImageByte, true);
			break;
		case screenSyncMessageSyncScreenShot:
			byte[] image = bundle.getByteArray("ByteArray");
			if (image != null) {
				GlobalSetting.ScreenshotImageByte = image;
				// With show false, the picture only refreshes a screenshot already on screen. It
				// does not open one.
				showScreenshot(image, false);
			}
			break;
		case screenSyncMessageHideScreenshot:
			hideScreenshot();
			break;
		case screenSyncMessageRetuenBookcase:
			// A sender or observed member stays in its book when the room returns to the bookcase.
			if (!isSender() && Main.main != null)
				Main.main.exit();
			break;
		case screenSyncMessageStartExam:
			startExam(context, optionMsg);
			break;
		case screenSyncMessageEndExam:
			endExam();
			break;
		default:
			Log.d(DEV, "no action for " + message);
			break;
		}

		// what the server sends along with a message of the sender
		String animations = bundle.getString("AnimationsString");
		// These play after the main action of the message. Empty identifiers are skipped: "a;;b"
		// plays a and then b.
		if (animations != null && Main.controller.imageSection != null) {
			for (String identifier : animations.split(";")) {
				if (!identifier.equals(""))
					Main.controller.imageSection.playAnimationSet(identifier);
			}
		}
		String scale = bundle.getString("ScalAndScrollMotherBoardString");
		if (scale != null && Main.controller.motherBoardContainer != null) {
			try {
				// Only the first field, the ratio, is used. String.valueOf of a double parses back
				// to the same double, so a receiver already at the sender's zoom compares equal
				// and is not resized again.
				double scaleRatio = Double.parseDouble(scale.split(";")[0]);
				if (scaleRatio != Main.controller.motherBoardContainer.getScaleRatio())
					Main.controller.motherBoardContainer.reSizeBook(scaleRatio);
			} catch (NumberFormatException e) {
				Log.e(DEV, "bad scale " + scale);
			}
		}
		//#endregion
	}
	//#endregion

	//#region 同步狀態
	/**
	 * 設定同步狀態 from the option of a SetSyncState message: int32 state (0 = not syncing,
	 * 1 = sender, 2 = receiver), optionally followed by int32 host (1 = this member is the room's
	 * host) and int32 observed (1 = the host watches this member, who then sends like a sender).
	 * Missing or short data count as 0. The lobby uses it too; setting the same state twice
	 * changes nothing.
	 *
	 * @return true when the state differs from before
	 */
	public static boolean setSyncState(byte[] state) {
		// Fewer than 4 bytes, or null, count as state 0, which ends sync on this device.
		int stateCode = (state != null && state.length >= 4) ? DataTypeOperation.byteArrayToInt(state, 0) : 0;
		ScreenSynState previous = GlobalSetting.screenSynState;
		if (stateCode == 1)
			GlobalSetting.screenSynState = ScreenSynState.screenSynStateSender;
		else if (stateCode == 2)
			GlobalSetting.screenSynState = ScreenSynState.screenSynStateReceiver;
		else
			GlobalSetting.screenSynState = ScreenSynState.screenSynStateNone;

		// With fewer than 8 bytes, the host state is kept while syncing continues and reset to
		// non-host only when the state is 0.
		if (state != null && state.length >= 8)
			GlobalSetting.screenSynHostState = DataTypeOperation.byteArrayToInt(state, 4) == 1
					? GlobalSetting.ScreenSynHostState.screenSyncStateHost : GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		else if (stateCode == 0)
			GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;

		// The observed state is always recomputed. It stays set only when all 12 bytes are present
		// and the third value is 1.
		if (state != null && state.length >= 12 && DataTypeOperation.byteArrayToInt(state, 8) == 1)
			GlobalSetting.screenSynObserveState = GlobalSetting.ScreenSynObserveState.screenSyncStateObservable;
		else
			GlobalSetting.screenSynObserveState = null;

		// The flag is cleared once any sync state is set. stopService sets it back to true.
		if (GlobalSetting.screenSynState != ScreenSynState.screenSynStateNone)
			GlobalSetting.firstTimeScreenSyn = false;
		Log.d(DEV, "sync state " + GlobalSetting.screenSynState + " " + GlobalSetting.screenSynHostState + " " + GlobalSetting.screenSynObserveState);
		// Only the sync state counts as a change. A new host or observed value alone returns
		// false.
		return previous != GlobalSetting.screenSynState;
	}

	private void onSyncStateChanged(Context context, byte[] state) {
		boolean changed = setSyncState(state);
		// The waiting message is taken down whether or not the state changed.
		if (GlobalSetting.currentActivity != null)
			Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", true);
		updateSyncButton();
		// Without an open reader, or with the same state as before, nothing is sent.
		if (Main.controller == null || !changed)
			return;
		if (isSender()) {
			// the room follows this device from now on
			sendAllBookInfo(context);
		} else if (GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver) {
			// A new receiver asks for the sender's book name first, then for everything else, so
			// the book opens before its page and notes arrive.
			MessagePackage messagePackage = new MessagePackage();
			messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
			MessagePackageController.sendMessageToServer(context, messagePackage);
			Main.controller.requestAllBookInfo();
		}
	}

	private static boolean isSender() {
		// An observed member answers requests like a sender, because the host watches it.
		return GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable;
	}

	private void updateSyncButton() {
		if (Main.controller != null && Main.controller.buttonController != null && Main.controller.buttonController.synButton != null)
			Main.controller.buttonController.buttonImageControl(Main.controller.buttonController.synButton);
	}

	/**
	 * Ends sync on this device: the service stops and every sync state goes back to none.
	 */
	private void stopService(Context context) {
		// The service is stopped before the shared state is reset, so none of the reset values is
		// left for a running service to use.
		context.stopService(new Intent(context, ServiceManager.class));
		GlobalSetting.screenSynState = ScreenSynState.screenSynStateNone;
		GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		GlobalSetting.screenSynObserveState = null;
		GlobalSetting.streamAudioSyncState = GlobalSetting.StreamSyncState.streamSyncStateNone;
		GlobalSetting.streamVideoSyncState = GlobalSetting.StreamSyncState.streamSyncStateNone;
		GlobalSetting.currentStreamUID = null;
		GlobalSetting.isInWaitFlag = false;
		GlobalSetting.firstTimeScreenSyn = true;
		// Clearing UID also changes the check that takes a message's UID as the current stream.
		GlobalSetting.UID = null;
		hideScreenshot();
		// The desktop capture is removed too, so nothing from the old room stays over the reader.
		desktopSync("Stop");
		updateSyncButton();
	}

	/**
	 * Starts the sync service for the configured server (Executive Yuan edition: the room is the
	 * one the bookcase is in, entered right after connecting).
	 */
	private void startService(Context context) {
		if (Config.screenSyncHostIP == null || Config.screenSyncHostIP.equals("")) {
			new ToastMsg(context, Utility.getString("noSyncServer", "沒有同步伺服器"));
			return;
		}
		// Starting twice is refused while the service runs.
		if (ServiceManager.isRunning) {
			Log.d(DEV, "sync service already running");
			return;
		}
		GlobalSetting.isAutoSync = GlobalSetting.meetingRoomID != null;
		Intent intent = new Intent(context, ServiceManager.class);
		// Unlike the lobby, the service started here does not fetch the room list from the sync
		// server.
		intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
		context.startService(intent);
	}

	private void startLobby(Context context, String showWhich) {
		Intent intent = new Intent(context, LobbyActivity.class);
		intent.putExtra("ShowWhich", showWhich);
		intent.putExtra("isGetRoomListFromSyncServerEnabled", true);
		intent.putExtra("isConsoleViewBackToLobby", true);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void showReconnectWaiting(boolean show) {
		if (GlobalSetting.currentActivity == null)
			return;
		if (show)
			Utility.showWaitingMessage(GlobalSetting.currentActivity, 1, Utility.getString("reconnecting", "重新連線中，請稍候..."), false);
		else
			Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", false);
	}

	/**
	 * The connection failed: try again, or give sync up.
	 */
	private void showRetryDialog(final Context context, String message) {
		Activity activity = GlobalSetting.currentActivity;
		// A dialog needs a live activity. Otherwise the message appears only as a toast.
		if (activity == null || activity.isFinishing()) {
			new ToastMsg(context, message);
			return;
		}
		// Only one retry dialog is shown at a time; an older one is dismissed.
		if (retryDialog != null && retryDialog.isShowing())
			retryDialog.dismiss();
		retryDialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(Utility.getString("retry", "重試"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry restarts only the service. The sync state is kept, unlike with
						// cancel, which calls stopService.
						context.stopService(new Intent(context, ServiceManager.class));
						Intent intent = new Intent(context, ServiceManager.class);
						intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
						context.startService(intent);
					}
				})
				.setNegativeButton(Utility.getString("cancelMsg", "取消"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopService(context);
					}
				})
				.create();
		retryDialog.show();
	}

	private void showErrorMessage(Context context, String errorCodeText) {
		String text;
		GlobalSetting.ErrorCode errorCode = null;
		try {
			// A code that is not a number, or is null, leaves errorCode null and falls through to
			// the generic text with the raw code.
			errorCode = GlobalSetting.ErrorCode.fromInteger(Integer.parseInt(errorCodeText));
		} catch (NumberFormatException e) {
		}
		if (errorCode == GlobalSetting.ErrorCode.requestReconnectionFailed)
			text = Utility.getString("syncReconnectFail", "重新連線失敗，已重新登入會議室");
		else if (errorCode == GlobalSetting.ErrorCode.reconnectionRequestUIDNotFound)
			text = Utility.getString("syncUIDNotFound", "伺服器已無此連線，已重新登入會議室");
		else
			text = Utility.getString("syncServerError", "同步伺服器錯誤") + " " + errorCodeText;
		new ToastMsg(context, text);
	}
	//#endregion

	//#region 發送端
	/**
	 * Everything a receiver needs to show what this device shows: book (with its version), page,
	 * notes, zoom, played animations and, when it is being sent, the screenshot.
	 */
	private void sendAllBookInfo(Context context) {
		if (Main.controller == null)
			return;
		// The book goes first so receivers switch books before the page, notes, zoom and
		// animations arrive.
		sendOpenBook(context);
		Main.controller.sendBroadcast(ScreenSyncMessage.screenSyncMessageJumpPage, String.valueOf(Main.controller.CurrentSlice));
		Main.controller.sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, Main.controller.getWholeBookNoteXMLString());
		sendScale(context);
		sendPlayedAnimations();
		// The screenshot goes last and its failure is only logged, so everything sent before it
		// still stands.
		try {
			if (Main.controller.buttonController != null && Main.controller.buttonController.screenshotImageButton != null)
				Main.controller.sendScreenSyncMessageShowScreenshot();
		} catch (Exception e) {
			Log.e(DEV, "sendAllBookInfo screenshot " + e.toString());
		}
	}

	/**
	 * OpenBook with the name of the open book (its folder name) and its version, the answer to
	 * RequestBookName; the server adds the name to what it relays from this device.
	 */
	private void sendOpenBook(Context context) {
		String bookName = Config.getCurrentBookName();
		String bookVersion = (Main.bookData != null) ? Main.bookData.getVersion() : null;
		Intent intent = new Intent(Config.PackageName + "SERVICE_RECEIVER");
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		Bundle bundle = new Bundle();
		bundle.putString("Message", ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageOpenBook));
		bundle.putString("OptionMsg", bookName);
		// An empty version makes the receiver's openBook skip the version check.
		bundle.putString("BookVersion", bookVersion == null ? "" : bookVersion);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * The zoom of the book: JumpPage of the current page with a ScalAndScrollMotherBoard item
	 * holding the zoom ratio (1 = fitted).
	 */
	private void sendScale(Context context) {
		if (Main.controller.motherBoardContainer == null)
			return;
		Intent intent = new Intent(Config.PackageName + "SERVICE_RECEIVER");
		intent.setPackage(context.getPackageName());
		Bundle bundle = new Bundle();
		bundle.putString("Message", ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageJumpPage));
		bundle.putString("OptionMsg", String.valueOf(Main.controller.CurrentSlice));
		bundle.putInt("ExtraType", MessageDataType.intfromMessage(MessageDataType.messageDataTypeScalAndScrollMotherBoard));
		bundle.putString("ExtraString", String.valueOf(Main.controller.motherBoardContainer.getScaleRatio()));
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * PlayAnimation again for every animation set already played on the page, in order.
	 */
	private void sendPlayedAnimations() {
		if (Main.controller.imageSection == null || Main.controller.imageSection.animationGroup == null
				|| Main.controller.imageSection.animationGroup.animationSetArray == null)
			return;
		int playedSequence = Main.controller.imageSection.animationGroup._animationPlayedSequence;
		List<AnimationSet> sets = Main.controller.imageSection.animationGroup.animationSetArray;
		// For a played count of 3, sequences 0, 1 and 2 are sent, each as the first set with that
		// sequence. A sequence without a set is skipped.
		for (int sequence = 0; sequence < playedSequence; sequence++) {
			for (AnimationSet set : sets) {
				if (set.getSequence() == sequence) {
					Main.controller.sendBroadcast(ScreenSyncMessage.screenSyncMessagePlayAnimation, set.getIdentifier());
					break;
				}
			}
		}
	}
	//#endregion

	//#region 接收端
	private static Integer parsePage(String text) {
		try {
			// Surrounding spaces are allowed: " 12 " gives 12.
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			Log.e(DEV, "bad page " + text);
			return null;
		}
	}

	/**
	 * An action of a page object: "page,identifier,command" (HyperLinkObject and the like), or a
	 * page's own command ("VERIFY:from;to" of a drag-and-drop exam page) for the page the server
	 * names in BookPageIndex, else the current page.
	 */
	private void receiveBookSyncMessage(String message, String bookPageIndex) {
		if (Main.controller == null || message == null)
			return;
		Matcher matcher = BOOK_SYNC_PATTERN.matcher(message);
		// A VERIFY command goes to the page even if it happens to match the pattern. A page too
		// long for int throws NumberFormatException, which onReceive logs.
		if (matcher.matches() && !message.startsWith("VERIFY:")) {
			Main.controller.syncWhiteBoradObject(Integer.parseInt(matcher.group(1)), matcher.group(2), matcher.group(3));
			return;
		}
		// If BookPageIndex is missing or not a number, the current page is used.
		int page = Main.controller.CurrentSlice;
		if (bookPageIndex != null) {
			Integer index = parsePage(bookPageIndex);
			if (index != null)
				page = index;
		}
		Main.controller.syncWhiteBoradObject(page, "", message);
	}

	private void receiveApplicationSyncMessage(Context context, String message) {
		if (message == null)
			return;
		// The browser opens only on a receiver that is not already in it.
		if (message.equals("WEB_OPENBROWSER")) {
			if (!isSender() && !(GlobalSetting.currentActivity instanceof SyncWebviewActivity))
				openSyncBrowser(context, null);
		} else if (GlobalSetting.currentActivity instanceof SyncWebviewActivity) {
			((SyncWebviewActivity) GlobalSetting.currentActivity).receiveApplicationSyncMessage(message);
		} else if (message.startsWith("WEB_URL:") && !isSender()) {
			// Everything after "WEB_URL:" is the address. If it is empty, openSyncBrowser uses the
			// default address.
			openSyncBrowser(context, message.substring("WEB_URL:".length()));
		} else {
			Log.d(DEV, "no action for application message " + message);
		}
	}

	private void receiveBrowserSyncMessage(Context context, ScreenSyncMessage message, String optionMsg, String browserURL, String browserScroll) {
		// An open shared browser takes every browser message itself.
		if (GlobalSetting.currentActivity instanceof SyncWebviewActivity) {
			((SyncWebviewActivity) GlobalSetting.currentActivity).receiveBrowserSyncMessage(message, optionMsg, browserURL, browserScroll);
			return;
		}
		if (message == ScreenSyncMessage.browserSyncMessageOpenBrowser && !isSender()) {
			// The option text wins over BrowserURLString when both are present.
			String url = !optionMsg.equals("") ? optionMsg : browserURL;
			openSyncBrowser(context, url);
		}
	}

	/**
	 * Opens the shared browser on a receiver; it follows the sender from then on.
	 */
	private void openSyncBrowser(Context context, String url) {
		Intent intent = new Intent(context, SyncWebviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("syncEnable", true);
		bundle.putString("NAVIGATETO", (url == null || url.equals("")) ? Config.defaultSyncWebUrl : url);
		intent.putExtras(bundle);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the sender's book: the local book whose folder has that name; the book open now is
	 * closed first. A book that is not in the bookcase cannot be followed.
	 */
	private void openBook(Context context, String bookName, String bookVersion) {
		if (bookName == null || bookName.equals(""))
			return;
		// When the sender's book is already open, nothing is done.
		if (Main.controller != null && bookName.equals(Config.getCurrentBookName()))
			return;
		SellingBookData book = (GlobalSetting.dataOpenHelper == null) ? null
				: SellingDataOperator.Books.getBookByBookFileName(GlobalSetting.dataOpenHelper, bookName);
		// A stored row is not enough: the book's folder must still exist on storage.
		if (book == null || book.getFilePath() == null || !new File(book.getFilePath()).isDirectory()) {
			new ToastMsg(context, Utility.getString("syncBookNotFound", "書櫃中沒有同步的書本：") + bookName);
			return;
		}
		// A different version only warns; the local book opens anyway.
		if (bookVersion != null && !bookVersion.equals("") && book.getVersion() != null && !bookVersion.equals(book.getVersion()))
			new ToastMsg(context, Utility.getString("syncBookVersion", "同步的書本版本不同，請更新書本"));

		// every message of the sender names its book, so the same book is asked for many times
		// while the reader changes books
		long now = System.currentTimeMillis();
		// For example, asked at t and again at t + 4000 ms, the second request is ignored. Asked
		// at t + 12000 ms, the book opens again.
		if (bookName.equals(openingBookName) && now - openingBookTime < openBookWaitMillis)
			return;
		openingBookName = bookName;
		openingBookTime = now;

		// The activity on screen starts the book when there is one, so the book opens over what
		// the user sees.
		Context starter = (GlobalSetting.currentActivity != null) ? GlobalSetting.currentActivity : context;
		// The open reader is closed before the new book starts.
		if (Main.main != null)
			Main.main.exit();
		OpenBookOperation.getSelf().startBook(starter, book.getFilePath());
	}

	private void showScreenshot(byte[] image, boolean show) {
		if (image == null || Main.mainLayout == null)
			return;
		// Without an open view, a new picture is only stored, not shown.
		if (!show && screenshotView == null)
			return;
		// Bytes that do not decode give null, and nothing is shown.
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null) {
			Log.e(DEV, "screenshot without image");
			return;
		}
		// The view is created once, full screen over the book. A tap hides it.
		if (screenshotView == null) {
			screenshotView = new ImageView(Main.mainLayout.getContext());
			screenshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			screenshotView.setBackgroundColor(Color.WHITE);
			screenshotView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			screenshotView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideScreenshot();
				}
			});
			Main.mainLayout.addView(screenshotView);
		}
		screenshotView.setImageBitmap(bitmap);
		screenshotView.bringToFront();
	}

	private void hideScreenshot() {
		if (screenshotView != null) {
			// The view is removed and its reference dropped, so the next screenshot builds a new
			// view.
			if (screenshotView.getParent() instanceof ViewGroup)
				((ViewGroup) screenshotView.getParent()).removeView(screenshotView);
			screenshotView = null;
		}
	}

	/**
	 * Desktop capture of the host: "Start" shows the view, "Show" the latest image
	 * (GlobalSetting.desktopSyncImageByte), "Stop" takes it away.
	 */
	private void desktopSync(String command) {
		// Stop works even when no reader layout exists.
		if ("Stop".equals(command)) {
			if (desktopView != null) {
				if (desktopView.getParent() instanceof ViewGroup)
					((ViewGroup) desktopView.getParent()).removeView(desktopView);
				desktopView = null;
			}
			return;
		}
		if (Main.mainLayout == null)
			return;
		if (desktopView == null) {
			desktopView = new ImageView(Main.mainLayout.getContext());
			desktopView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			desktopView.setBackgroundColor(Color.BLACK);
			desktopView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			Main.mainLayout.addView(desktopView);
		}
		// "Start" and any other command only create the view and raise it. Only "Show" sets a
		// picture.
		if ("Show".equals(command) && GlobalSetting.desktopSyncImageByte != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(GlobalSetting.desktopSyncImageByte, 0, GlobalSetting.desktopSyncImageByte.length);
			if (bitmap != null)
				desktopView.setImageBitmap(bitmap);
		}
		desktopView.bringToFront();
	}

	/**
	 * The sender started an exam on a page ("examUID;page"): the page opens and answering starts.
	 */
	private void startExam(Context context, String option) {
		// A sender or observed member does not take the exam it gives.
		if (isSender() || Main.mainLayout == null)
			return;
		// For example, "E7;5" sets examUID "E7" and opens page 5.
		String[] parts = option.split(";");
		if (parts.length > 0 && !parts[0].equals(""))
			Main.controller.examUID = parts[0];
		if (parts.length > 1) {
			Integer page = parsePage(parts[1]);
			if (page != null && page != Main.controller.CurrentSlice)
				Main.controller.jumpPage(page);
		}
		// The answer bar is created once and reused by later exams.
		if (studentButtonBoard == null) {
			studentButtonBoard = new StudentButtonBoard(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			studentButtonBoard.setLayoutParams(params);
			Main.mainLayout.addView(studentButtonBoard);
		}
		studentButtonBoard.setVisibility(View.VISIBLE);
		studentButtonBoard.bringToFront();
		// Answering starts as if the start button of the bar had been pressed.
		studentButtonBoard.startExamBtnListener.onClick(studentButtonBoard);
	}

	/**
	 * The sender ended the exam: the bar keeps only "送出答案", so the answers can be sent.
	 */
	private void endExam() {
		if (studentButtonBoard != null)
			studentButtonBoard.reset();
	}
	//#endregion

	//#region 下載全部書籍
	/**
	 * Downloads the books of the meeting room (the file list of GetFileListService, as the
	 * bookcase reads it): books not in the bookcase yet are queued for download, books whose
	 * version differs are downloaded again (MeetingHubDownloader).
	 */
	private void downloadAllBook(final Context context) {
		if (GlobalSetting.meetingRoomID == null) {
			new ToastMsg(context, Utility.getString("noMeetingRoom", "尚未進入會議室"));
			return;
		}
		new ToastMsg(context, Utility.getString("downloadAllBook", "開始下載會議室的全部書籍"));
		// The file list is fetched from the network, so the work runs off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				String device = (Config.platForm == GlobalSetting.PlatForm.Phone) ? "AndroidPhone" : "AndroidPad";
				WebService webService = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString");
				String answer = webService.getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID
						+ "</RoomID><Device>" + device + "</Device><Sort>DESC</Sort></UserData>");
				// A null, empty or "Error..." answer means there is no list to read.
				if (answer == null || answer.equals("") || answer.startsWith("Error")) {
					Log.e(DEV, "downloadAllBook: no file list " + answer);
					return;
				}
				ConferenceRoomAndFilesXmlParser parser = new ConferenceRoomAndFilesXmlParser(context);
				try {
					SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
					saxParser.parse(new ByteArrayInputStream(answer.getBytes("UTF-8")), parser);
				} catch (Exception e) {
					Log.e(DEV, "downloadAllBook parse " + e.toString());
					return;
				}

				ArrayList<HashMap<String, Object>> webBookList = parser.getConferenceFilesList();
				if (webBookList == null)
					return;
				ArrayList<SellingBookData> needUpdatedBookList = new ArrayList<SellingBookData>();
				final ArrayList<String> newBookUrls = new ArrayList<String>();
				for (HashMap<String, Object> webFile : webBookList) {
					Object url = webFile.get("eBookUrl");
					if (url == null)
						continue;
					// ".../files/Report.zip" gives "Report". A name whose only dot is its first
					// character keeps that dot.
					String name = url.toString().substring(url.toString().lastIndexOf('/') + 1);
					if (name.lastIndexOf('.') > 0)
						name = name.substring(0, name.lastIndexOf('.'));
					SellingBookData book = (GlobalSetting.dataOpenHelper == null) ? null
							: SellingDataOperator.Books.getBookByBookFileName(GlobalSetting.dataOpenHelper, name);
					// A book whose row exists but whose folder is gone is downloaded as new.
					if (book == null || !new File(book.getFilePath()).isDirectory()) {
						newBookUrls.add(getDownloadUrl(url.toString()));
					} else {
						Object version = webFile.get("Version");
						// Versions are compared as text. A file without a server version is left
						// as it is.
						if (version != null && !version.toString().equals(book.getVersion()))
							needUpdatedBookList.add(book);
					}
				}

				// The download list is complete before it is posted and is not changed afterwards.
				uiHandler.post(new Runnable() {
					public void run() {
						for (String url : newBookUrls)
							new DownLoader(context, url).downloadToSDCard(false, Config.isEnableOffsetDownload, ImportingBookOperation.getExtension(url));
					}
				});

				// Updates run on this background thread, not the UI thread.
				if (!needUpdatedBookList.isEmpty()) {
					MeetingHubDownloader downloader = new MeetingHubDownloader(context);
					downloader.setNeedUpdatedBookList(needUpdatedBookList);
					downloader.setWebBookList(webBookList);
					downloader.setRoomInfo(parser.roomInfo);
					downloader.batchDownload();
				}
			}
		}).start();
	}

	private static String getDownloadUrl(String eBookUrl) {
		String url = eBookUrl.trim();
		// A relative address works with or without a leading slash: "/a/b.zip" and "a/b.zip" both
		// become HOST_URL + "a/b.zip".
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		if (url.startsWith("/"))
			url = url.substring(1);
		return Config.HOST_URL + url;
	}
	//#endregion
}
