/*
 * Runs the sync lobby screen as a two-page ViewFlipper: page 0 lists the account's meeting rooms,
 * and page 1 shows the room that was entered, with its members and the sync commands.
 * LobbyActivity reads the intent extras into a LobbyController and publishes it in a static field,
 * then builds both pages and registers a broadcast receiver before showing the first page.
 * Requests go out either to a web service or to the sync server through MessagePackageController
 * or the sync service. Answers come back through LobbyBroadcastReceiver, which stores the room
 * list or member list on the matching view and redraws it. Button clicks are handed to shared
 * listeners in LobbyEventFunction, and sync state lives in GlobalSetting and ServiceManager's
 * static fields.
 */
package jalsanor.hamastars.ebook.synchronism.lobby;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.socket.EBookBroadcastReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.WebService.GetConferenceData;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 同步會議大廳：the lobby of classroom/meeting sync, opened from the reader's sync button.
 * <ul>
 * <li>The lobby view lists the meeting rooms of the account: from the app's server
 * (GetConferenceData, extras getRoomListWebServiceUrl / getRoomListWebServiceMethod; the list
 * comes back through ServiceManager.syncRoomListHandler) or, with the extra
 * isGetRoomListFromSyncServerEnabled, from the sync server itself (GetRoomInfoWithAccount, the
 * answer has the same XML form, see GetConferenceData.parseRoomList). Tapping a room enters it
 * (LobbyEventFunction.enterRoomButtonListener); a room with a server of its own is entered on
 * that server.</li>
 * <li>The console view shows the room: who is in it and who sends (the answer to RequestSyncInfo,
 * see ConsoleView), and lets the host pass control, take it back and watch a member; everybody
 * can start following, leave the room, go back to the lobby, disconnect or download the room's
 * books.</li>
 * </ul>
 * Extras: ShowWhich ("LobbyView" or "ConsoleView"), isGetRoomListFromSyncServerEnabled,
 * getRoomListWebServiceUrl, getRoomListWebServiceMethod, isConsoleViewBackToLobby (the console
 * offers the way back to the lobby).
 */
public class LobbyActivity extends Activity {
	/**
	 * Log tag, also used by ConsoleView when the SyncInfo XML fails to parse.
	 */
	static final String DEV = "LobbyActivity";
	/** the lobby on screen; LobbyEventFunction and ServiceManager reach it here */
	public static LobbyController lobbyController;

	/**
	 * Page choice and room-list settings come from the extras. A missing extras bundle leaves the
	 * lobby page, the web-service list and the console's back-to-lobby button on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Any ShowWhich value other than "ConsoleView" ends up on the lobby page, because only an
		// exact match is tested below.
		String showWhich = "LobbyView";
		LobbyController controller = new LobbyController(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("ShowWhich") != null)
				showWhich = bundle.getString("ShowWhich");
			// These read only when extras exist; otherwise the field initialisers stay in force,
			// and the URL and method get their defaults just below.
			controller.isGetRoomListFromSyncServerEnabled = bundle.getBoolean("isGetRoomListFromSyncServerEnabled", false);
			controller.roomListWebServiceUrl = bundle.getString("getRoomListWebServiceUrl");
			controller.roomListWebServiceMethod = bundle.getString("getRoomListWebServiceMethod");
			controller.isConsoleViewBackToLobby = bundle.getBoolean("isConsoleViewBackToLobby", true);
		}
		// Defaults apply separately, so an intent can override the method alone and keep the
		// default URL built from Config.HOST_URL.
		if (controller.roomListWebServiceUrl == null)
			controller.roomListWebServiceUrl = Config.HOST_URL + "WebService/GetConferenceData.asmx";
		if (controller.roomListWebServiceMethod == null)
			controller.roomListWebServiceMethod = "GetMeetingsOnLoginByString";

		// Published before build and before either page is shown, so LobbyEventFunction and
		// ServiceManager can reach this controller while the views are created and while the first
		// request is answered.
		lobbyController = controller;
		controller.build();
		// setContentView needs the flipper, so build must come first; build is where the flipper
		// is created.
		setContentView(controller.viewFlipper);
		// Registered before showConsoleView or showLobbyView sends anything, so an answer that
		// arrives quickly is not broadcast with no receiver listening.
		controller.registerReceiver();

		// Either page sends its request right away: the console asks for SyncInfo, and the lobby
		// asks for the room list because the reload argument is true.
		if (showWhich.equals("ConsoleView"))
			controller.showConsoleView();
		else
			controller.showLobbyView(true);
	}

	/**
	 * When GlobalSetting was reset, the app restarts and returns early, so currentActivity is not
	 * pointed at this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (GlobalSetting.valueHasBeenReseted) {
			Utility.restartApp(LobbyActivity.this);
			return;
		}
		GlobalSetting.currentActivity = LobbyActivity.this;
	}

	/**
	 * Back goes through the same listeners as the on-screen buttons, passing a null view: the
	 * console's close button on page 1, and the lobby's back button otherwise.
	 */
	@Override
	public void onBackPressed() {
		if (lobbyController == null) {
			super.onBackPressed();
			return;
		}
		if (lobbyController.viewFlipper.getDisplayedChild() == 1)
			lobbyController.lobbyEventFunction.consoleViewCloseListener.onClick(null);
		else
			lobbyController.lobbyEventFunction.lobbybackBtnListener.onClick(null);
	}

	/**
	 * The receiver is unregistered only if the static controller still belongs to this instance,
	 * so one instance's destroy cannot unregister a receiver held by a controller that a later
	 * instance published.
	 */
	@Override
	public void onDestroy() {
		if (lobbyController != null && lobbyController.activity == this)
			lobbyController.unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * 大廳控制：the views of the lobby and what the lobby does.
	 */
	public static class LobbyController {
		public LobbyView lobbyView;
		public ConsoleView consoleView;
		/** child 0: lobby view, child 1: console view */
		public ViewFlipper viewFlipper;
		/** receives the room list and room state the sync service passes on */
		public BroadcastReceiver lobbyBroadcastReceiver;
		/** the room list comes from the sync server (else from the app's server) */
		public boolean isGetRoomListFromSyncServerEnabled = false;
		/**
		 * Shows or hides the console's back-to-lobby button; ConsoleView.updateContentView reads
		 * it each time it redraws.
		 */
		boolean isConsoleViewBackToLobby = true;
		String roomListWebServiceUrl;
		String roomListWebServiceMethod;
		LobbyEventFunction lobbyEventFunction;
		Activity activity;
		/**
		 * Keeps unregisterReceiver to one real call, however often it is reached.
		 */
		private boolean isReceiverRegistered = false;

		LobbyController(Activity activity) {
			this.activity = activity;
			this.lobbyEventFunction = new LobbyEventFunction(activity);
		}

		/**
		 * Child order sets the flipper indices: the lobby is 0 and the console is 1, and both
		 * onBackPressed and the receiver test those numbers.
		 */
		void build() {
			viewFlipper = new ViewFlipper(activity);
			viewFlipper.setBackgroundColor(Color.rgb(240, 240, 240));
			lobbyView = new LobbyView(activity, this);
			consoleView = new ConsoleView(activity, this);
			viewFlipper.addView(lobbyView);
			viewFlipper.addView(consoleView);
			// The receiver only exists here, so registerReceiver must not run before build.
			lobbyBroadcastReceiver = new LobbyBroadcastReceiver();
		}

		/**
		 * Listens for the action Config.PackageName + "MAIN_RECEIVER", which the sync service's
		 * answers to the lobby are broadcast on.
		 */
		void registerReceiver() {
			IntentFilter filter = new IntentFilter(Config.PackageName + "MAIN_RECEIVER");
			// On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so
			// broadcasts from other apps do not reach it.
			if (Build.VERSION.SDK_INT >= 33)
				activity.registerReceiver(lobbyBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				activity.registerReceiver(lobbyBroadcastReceiver, filter);
			isReceiverRegistered = true;
		}

		/**
		 * The flag is cleared before the call, so a second call returns at once even if the first
		 * threw.
		 */
		void unregisterReceiver() {
			if (!isReceiverRegistered)
				return;
			isReceiverRegistered = false;
			try {
				activity.unregisterReceiver(lobbyBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				// LobbyEventFunction unregistered it already
			}
		}

		/**
		 * 中斷連線：stops the sync service; the sync state goes back to none.
		 */
		public void disconnect() {
			// Only stopService is asynchronous; the GlobalSetting fields below are cleared
			// straight away, so the console redraws as "not synced" and without host commands.
			activity.stopService(new Intent(activity, ServiceManager.class));
			// the old connection must not be taken for the next one while the service stops
			ServiceManager.isConnected = false;
			GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
			GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
			GlobalSetting.screenSynObserveState = null;
			GlobalSetting.UID = null;
		}

		/**
		 * 顯示會議控制台 of the room entered and asks the server who is in it.
		 */
		public void showConsoleView() {
			// The flipper switches first so the page is on screen. It is redrawn from
			// GlobalSetting, and then the member list is requested; the answer arrives as
			// connectionMessageRequestSyncInfo in LobbyBroadcastReceiver.
			viewFlipper.setDisplayedChild(1);
			consoleView.updateContentView();
			consoleView.sendInfoRequest();
		}

		/**
		 * 顯示會議大廳
		 *
		 * @param reload ask for the room list again (it is asked for anyway when there is none)
		 */
		public void showLobbyView(boolean reload) {
			viewFlipper.setDisplayedChild(0);
			// With reload false and a list already held, the lobby is just redrawn. For example,
			// after a socket failure the old list is kept and no new request goes out.
			if (reload || lobbyView.roomList == null)
				requestRoomList();
			else
				lobbyView.updateContentView();
		}

		/**
		 * 確認中斷連線
		 */
		public void disconnectAlertMessage() {
			// The positive button runs the same listener as the disconnect button, with a null
			// view.
			new AlertDialog.Builder(activity)
					.setMessage(Utility.getString("disconnectConfirm", "確定要中斷同步連線？"))
					.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							lobbyEventFunction.disconnectBtnListener.onClick(null);
						}
					})
					.setNegativeButton(Utility.getString("cancelMsg", "取消"), null)
					.show();
		}

		/**
		 * The room list: from the sync server (connecting to it first when needed) or from the
		 * app's server.
		 */
		void requestRoomList() {
			// The old list is cleared and isLoading set, so the page shows the loading text until
			// an answer or a failure replaces the list.
			lobbyView.setRoomList(null);
			lobbyView.isLoading = true;
			lobbyView.updateContentView();
			if (isGetRoomListFromSyncServerEnabled) {
				if (ServiceManager.isConnected) {
					MessagePackage messagePackage = new MessagePackage();
					// Sync version 1.6 and later sends GetRoomInfoWithAccount as a Connection
					// item, and earlier versions as a ScreenSync item. The receiver handles the
					// answer codes of both.
					if (Config.screenSyncVersion >= 1.6)
						messagePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageGetRoomInfoWithAccount, GlobalSetting.Account);
					else
						messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageGetRoomInfoWithAccount, GlobalSetting.Account);
					MessagePackageController.sendMessageToServer(activity, messagePackage);
				} else if (Config.screenSyncHostIP == null || Config.screenSyncHostIP.equals("")) {
					lobbyView.isLoading = false;
					lobbyView.setRoomList(new ArrayList<HashMap<String, String>>());
					lobbyView.updateContentView();
					new ToastMsg(activity, Utility.getString("noSyncServer", "沒有同步伺服器"));
				} else {
					// the service asks for the room list as soon as it is connected
					Intent intent = new Intent(activity, ServiceManager.class);
					intent.putExtra("isGetRoomListFromSyncServerEnabled", true);
					activity.startService(intent);
				}
			} else {
				// The web service answer goes to ServiceManager.syncRoomListHandler rather than to
				// this receiver.
				GetConferenceData getConferenceData = new GetConferenceData(activity);
				getConferenceData.setUrl(roomListWebServiceUrl);
				getConferenceData.setMethodName(roomListWebServiceMethod);
				getConferenceData.getMeetingsOnLogin(GlobalSetting.Account, ServiceManager.syncRoomListHandler);
			}
		}

		/**
		 * The sync service passes on what the server answers to the lobby.
		 */
		class LobbyBroadcastReceiver extends BroadcastReceiver {
			/**
			 * Extras missing, an unknown message, a non-numeric message or an unhandled code all
			 * leave the views untouched.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				// An error answer stops here after the waiting-message call, before any Message
				// code is read.
				if (bundle.containsKey("ErrorMessage")) {
					Utility.showWaitingMessage(activity, 0, "", true);
					return;
				}
				String messageText = bundle.getString("Message");
				if (messageText == null)
					return;
				ScreenSyncMessage message;
				try {
					// Message carries the code as a decimal string, and fromInteger maps it to a
					// ScreenSyncMessage. Text that is not numeric drops the broadcast.
					message = ScreenSyncMessage.fromInteger(Integer.parseInt(messageText));
				} catch (NumberFormatException e) {
					return;
				}
				String optionMsg = bundle.getString("optionMsg");
				// Each pair of cases covers the ScreenSync and Connection forms of the same
				// answer, so sync servers before and after version 1.6 both work.
				switch (message) {
				case screenSyncMessageGetRoomInfoWithAccount:
				case connectionMessageGetRoomInfoWithAccount:
					lobbyView.isLoading = false;
					lobbyView.setRoomList(GetConferenceData.parseRoomList(optionMsg));
					lobbyView.updateContentView();
					break;
				case connectionMessageRequestSyncInfo:
					consoleView.setSyncInfo(optionMsg);
					consoleView.updateContentView();
					break;
				case screenSyncMessageSetSyncState:
				case connectionMessageSetSyncState:
					Utility.showWaitingMessage(activity, 0, "", true);
					EBookBroadcastReceiver.setSyncState(bundle.getByteArray("ByteArray"));
					consoleView.updateContentView();
					// The member list is requested again only while a sync state is set and the
					// console is on screen, so a state change on the lobby page or after leaving
					// sync sends nothing.
					if (GlobalSetting.screenSynState != GlobalSetting.ScreenSynState.screenSynStateNone && viewFlipper.getDisplayedChild() == 1)
						consoleView.sendInfoRequest();
					break;
				case screenSyncSocketFailed:
				case socketTimeoutException:
					Utility.showWaitingMessage(activity, 0, "", true);
					new ToastMsg(activity, Utility.getString("syncConnectFail", "同步連線中斷"));
					lobbyView.isLoading = false;
					// A list already shown is kept. Only a missing list becomes empty, so
					// showLobbyView(false) redraws without a new request instead of showing the
					// loading text.
					if (lobbyView.roomList == null)
						lobbyView.setRoomList(new ArrayList<HashMap<String, String>>());
					showLobbyView(false);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 會議大廳畫面：the list of rooms.
	 */
	public static class LobbyView extends LinearLayout {
		/** enter the room named by GlobalSetting.initialMeetingRoomID as soon as the list shows it */
		public boolean autoEnterRoom = false;
		/**
		 * Null means no answer yet; an empty list means the answer had no rooms. updateContentView
		 * shows these two differently.
		 */
		ArrayList<HashMap<String, String>> roomList = null;
		/**
		 * Read only while roomList is null, to choose between the loading text and a blank page.
		 */
		boolean isLoading = false;
		private LobbyController lobbyController;
		private LinearLayout roomListLayout;

		LobbyView(Context context, LobbyController lobbyController) {
			super(context);
			this.lobbyController = lobbyController;
			setOrientation(LinearLayout.VERTICAL);
			// Only a non-empty initialMeetingRoomID turns on auto-enter. It is read once, when the
			// view is built.
			autoEnterRoom = GlobalSetting.initialMeetingRoomID != null && !GlobalSetting.initialMeetingRoomID.equals("");

			LinearLayout bar = newBar(context);
			Button backButton = newButton(context, Utility.getString("back", "返回"));
			backButton.setOnClickListener(lobbyController.lobbyEventFunction.lobbybackBtnListener);
			bar.addView(backButton);
			// The title has weight 1 and width 0, so it takes the bar's free space between the
			// buttons.
			bar.addView(newTitle(context, Utility.getString("meetingLobby", "會議大廳")), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			Button reloadButton = newButton(context, Utility.getString("reload", "重新整理"));
			reloadButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Calls showLobbyView(true), so the list is always requested again, even when
					// one is shown.
					LobbyView.this.lobbyController.showLobbyView(true);
				}
			});
			bar.addView(reloadButton);
			Button disconnectButton = newButton(context, Utility.getString("disconnectsync", "中斷同步"));
			disconnectButton.setOnClickListener(lobbyController.lobbyEventFunction.disconnectAlertMessage);
			bar.addView(disconnectButton);
			addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			ScrollView scrollView = new ScrollView(context);
			roomListLayout = new LinearLayout(context);
			roomListLayout.setOrientation(LinearLayout.VERTICAL);
			roomListLayout.setPadding(20, 20, 20, 20);
			scrollView.addView(roomListLayout);
			// A height of 0 with weight 1 lets the scrolling list fill whatever the bar leaves.
			addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}

		/**
		 * 設定會議室列表 (null: none yet); updateContentView shows it.
		 */
		public void setRoomList(ArrayList<HashMap<String, String>> roomList) {
			this.roomList = roomList;
			// A null list leaves isLoading unchanged, so requestRoomList can set it itself.
			if (roomList != null)
				isLoading = false;
		}

		/**
		 * 更新畫面：one button per room; its tag is "RoomID;RoomName;BeginTime" followed by
		 * ";ServerIP;ServerPort" when the room has a sync server of its own, or when no sync
		 * connection is open yet (then the configured server).
		 */
		public void updateContentView() {
			roomListLayout.removeAllViews();
			Context context = getContext();
			// The null case shows one text view, either the loading text or empty text, and no
			// buttons.
			if (roomList == null) {
				roomListLayout.addView(newText(context, isLoading ? Utility.getString("loadingpleasewait", "載入中，請稍候！") : ""));
				return;
			}
			if (roomList.isEmpty()) {
				roomListLayout.addView(newText(context, Utility.getString("noMeetingRoom", "目前沒有會議")));
				return;
			}
			Button autoEnterButton = null;
			for (HashMap<String, String> room : roomList) {
				String roomID = value(room, "RoomID");
				// Rooms without a RoomID get no button, so a list made only of such rooms shows an
				// empty page instead of "no meetings".
				if (roomID.equals(""))
					continue;
				String roomName = value(room, "RoomName");
				String beginTime = value(room, "BeginTime");
				String endTime = value(room, "EndTime");
				// Semicolons in the name and begin time become commas so splitting the tag on ";"
				// keeps its fields in place. For example, RoomID 12, name "A;B" and begin "9:00"
				// give "12;A,B;9:00".
				String tag = roomID + ";" + roomName.replace(";", ",") + ";" + beginTime.replace(";", ",");
				String serverIP = value(room, "SyncServer_IP");
				String serverPort = value(room, "SyncServer_port");
				// The room's own server wins only when both its IP and port are present.
				// Otherwise, while disconnected, the configured host and port are added; while
				// connected the tag keeps three fields.
				if (!serverIP.equals("") && !serverPort.equals(""))
					tag += ";" + serverIP + ";" + serverPort;
				else if (!ServiceManager.isConnected && Config.screenSyncHostIP != null && !Config.screenSyncHostIP.equals(""))
					tag += ";" + Config.screenSyncHostIP + ";" + Config.screenSyncHostPort;

				// The label is the name, and on a second line the begin time, followed by " ~ "
				// and the end time when both exist.
				Button roomButton = newButton(context, roomName + (beginTime.equals("") ? "" : "\n" + beginTime + (endTime.equals("") ? "" : " ~ " + endTime)));
				roomButton.setTag(tag);
				roomButton.setOnClickListener(lobbyController.lobbyEventFunction.enterRoomButtonListener);
				roomButton.setOnTouchListener(lobbyController.lobbyEventFunction.TouchLight);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 10;
				roomListLayout.addView(roomButton, params);

				// With duplicate RoomIDs, the last matching button is the one that gets clicked.
				if (autoEnterRoom && roomID.equals(GlobalSetting.initialMeetingRoomID))
					autoEnterButton = roomButton;
			}
			// The click comes after the loop so every button is already added. The flag is cleared
			// first, so a later redraw or reload does not enter the room again.
			if (autoEnterButton != null) {
				autoEnterRoom = false;
				autoEnterButton.performClick();
			}
		}
	}

	/**
	 * 會議控制台畫面：the room entered, its members and the sync commands.
	 * <p>
	 * The members come from the server's answer to RequestSyncInfo (content code
	 * connectionMessageRequestSyncInfo, sent as a Connection item, or as a ScreenSync item before
	 * sync version 1.6), whose option is
	 * <pre>
	 * &lt;SyncInfo RoomID="12" RoomName="Board meeting"&gt;
	 *   &lt;Member UID="..." Account="t01" UserName="..." Device="AndroidPad" State="Sender|Receiver|None" Host="true|false"/&gt;
	 * &lt;/SyncInfo&gt;
	 * </pre>
	 */
	public static class ConsoleView extends LinearLayout {
		private LobbyController lobbyController;
		private TextView titleText;
		private TextView stateText;
		private LinearLayout memberLayout;
		private Button backToLobbyButton;
		/**
		 * Replaced on each SyncInfo answer and read by updateContentView; it starts empty, so the
		 * console shows no members before the first answer.
		 */
		private ArrayList<HashMap<String, String>> memberList = new ArrayList<HashMap<String, String>>();

		ConsoleView(Context context, LobbyController lobbyController) {
			super(context);
			this.lobbyController = lobbyController;
			LobbyEventFunction eventFunction = lobbyController.lobbyEventFunction;
			setOrientation(LinearLayout.VERTICAL);

			LinearLayout bar = newBar(context);
			// Kept as a field because updateContentView hides it when isConsoleViewBackToLobby is
			// false.
			backToLobbyButton = newButton(context, Utility.getString("backToLobby", "返回大廳"));
			backToLobbyButton.setOnClickListener(eventFunction.backToLobbyBtn);
			bar.addView(backToLobbyButton);
			titleText = newTitle(context, "");
			bar.addView(titleText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			Button closeButton = newButton(context, Utility.getString("closeMsg", "關閉"));
			closeButton.setOnClickListener(eventFunction.consoleViewCloseListener);
			bar.addView(closeButton);
			addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			stateText = newText(context, "");
			addView(stateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			ScrollView scrollView = new ScrollView(context);
			memberLayout = new LinearLayout(context);
			memberLayout.setOrientation(LinearLayout.VERTICAL);
			memberLayout.setPadding(20, 10, 20, 10);
			scrollView.addView(memberLayout);
			addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

			// Commands, from left to right: start following, back to the book, leave the room,
			// download all books, disconnect. Every user gets these; only the member rows add host
			// commands.
			LinearLayout commandBar = newBar(context);
			commandBar.setGravity(Gravity.CENTER);
			addCommand(context, commandBar, Utility.getString("startSync", "開始同步"), eventFunction.startSyncBtnListener);
			addCommand(context, commandBar, Utility.getString("backToBook", "返回閱讀"), eventFunction.exitConsoleViewButtonListener);
			addCommand(context, commandBar, Utility.getString("leaveRoom", "離開會議室"), eventFunction.exitSyncAndBackToLobbyButtonListener);
			addCommand(context, commandBar, Utility.getString("downloadAllBook", "下載全部書籍"), eventFunction.downloadBookBtnListener);
			addCommand(context, commandBar, Utility.getString("disconnectsync", "中斷同步"), eventFunction.disconnectAlertMessage);
			addView(commandBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Builds a button and appends it to the bar.
		 */
		private void addCommand(Context context, LinearLayout bar, String title, OnClickListener listener) {
			Button button = newButton(context, title);
			button.setOnClickListener(listener);
			bar.addView(button);
		}

		/**
		 * 請求會議室資訊：asks the server who is in the room and who sends.
		 */
		public void sendInfoRequest() {
			// Same version split as the room-list request, with an empty option. Both forms use
			// the connectionMessageRequestSyncInfo code.
			MessagePackage messagePackage = new MessagePackage();
			if (Config.screenSyncVersion >= 1.6)
				messagePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestSyncInfo, "");
			else
				messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.connectionMessageRequestSyncInfo, "");
			MessagePackageController.sendMessageToServer(getContext(), messagePackage);
		}

		/**
		 * The members of the room from a SyncInfo answer; a member with this device's UID and
		 * Host="true" makes this device the host.
		 */
		void setSyncInfo(String xml) {
			// The list is replaced before anything is checked, so a null, blank or failing answer
			// leaves no old members behind.
			memberList = new ArrayList<HashMap<String, String>>();
			if (xml == null || xml.trim().equals(""))
				return;
			// Members are added as they are parsed, so after a parse error the list keeps the
			// members read before the error.
			try {
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				parser.parse(new InputSource(new StringReader(xml.trim())), new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						// A parser that is not namespace-aware can give an empty localName, so
						// qName is used instead. Only Member elements are collected, and the
						// SyncInfo root is skipped.
						String name = (localName != null && !localName.equals("")) ? localName : qName;
						if (!name.equals("Member"))
							return;
						HashMap<String, String> member = new HashMap<String, String>();
						for (int i = 0; i < attributes.getLength(); i++) {
							// The same localName/qName fallback applies to attributes. Each
							// attribute is stored under its own name, so a member can lack UID,
							// Host or State.
							String key = attributes.getLocalName(i);
							if (key == null || key.equals(""))
								key = attributes.getQName(i);
							member.put(key, attributes.getValue(i));
						}
						memberList.add(member);
					}
				});
			} catch (Exception e) {
				// The exception is logged and not rethrown; the host check below still runs on
				// whatever was parsed.
				Log.e(DEV, "setSyncInfo " + e.toString());
			}
			// Host state changes only for the member whose UID equals GlobalSetting.UID. If no
			// member matches, or UID is null, the previous host state stays.
			for (HashMap<String, String> member : memberList) {
				if (GlobalSetting.UID != null && GlobalSetting.UID.equals(member.get("UID")))
					GlobalSetting.screenSynHostState = "true".equalsIgnoreCase(member.get("Host"))
							? GlobalSetting.ScreenSynHostState.screenSyncStateHost : GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
			}
		}

		/**
		 * 更新畫面：the room, this device's state and the members, with the host's commands.
		 */
		public void updateContentView() {
			Context context = getContext();
			// Falls back to the generic console title when no room name is set.
			titleText.setText(GlobalSetting.meetingRoomName != null ? GlobalSetting.meetingRoomName : Utility.getString("meetingConsole", "會議控制台"));
			// GONE rather than INVISIBLE, so the title moves into the freed space.
			backToLobbyButton.setVisibility(lobbyController.isConsoleViewBackToLobby ? View.VISIBLE : View.GONE);

			String state;
			if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender)
				state = Utility.getString("syncSender", "發送端");
			else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver)
				state = Utility.getString("syncReceiver", "接收端");
			else
				state = Utility.getString("syncNone", "未同步");
			// Host is appended to the role, for example "Sender / Host", and a non-host shows only
			// the role.
			if (GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost)
				state += " / " + Utility.getString("syncHost", "主持人");
			stateText.setText(state);

			memberLayout.removeAllViews();
			// Read once for the whole redraw, so every row gets host buttons or none.
			boolean isHost = GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost;
			LobbyEventFunction eventFunction = lobbyController.lobbyEventFunction;
			for (HashMap<String, String> member : memberList) {
				String uid = member.get("UID");
				// Members without a UID are skipped, because the UID becomes the tag the buttons
				// act on.
				if (uid == null)
					continue;
				String name = member.get("UserName");
				// The name falls back from UserName to Account, and then to the UID if both are
				// missing.
				if (name == null || name.equals(""))
					name = member.get("Account");
				boolean isMemberSender = "Sender".equalsIgnoreCase(member.get("State"));

				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// For example, a member with UserName "Ann", your own UID, State "Sender" and Host
				// "true" reads "Ann (me)  Sender  Host".
				String text = (name == null ? uid : name)
						+ (uid.equals(GlobalSetting.UID) ? " (" + Utility.getString("me", "我") + ")" : "")
						+ (isMemberSender ? "  " + Utility.getString("syncSender", "發送端") : "")
						+ ("true".equalsIgnoreCase(member.get("Host")) ? "  " + Utility.getString("syncHost", "主持人") : "");
				row.addView(newText(context, text), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

				if (isHost) {
					Button authButton;
					// The host can take control back from a member who sends and can pass it to
					// anyone else, including themself. The button's tag holds the member's UID.
					if (isMemberSender) {
						authButton = newButton(context, Utility.getString("closeSyncAuth", "收回主控"));
						authButton.setOnClickListener(eventFunction.passCloseAuthBtnListener);
					} else {
						authButton = newButton(context, Utility.getString("passSyncAuth", "授權主控"));
						authButton.setOnClickListener(eventFunction.passAuthBtnListener);
					}
					authButton.setTag(uid);
					row.addView(authButton);
					// No watch button on your own row; the host can watch any other member.
					if (!uid.equals(GlobalSetting.UID)) {
						Button observeButton = newButton(context, Utility.getString("observe", "監看"));
						observeButton.setTag(uid);
						observeButton.setOnClickListener(eventFunction.passObserveBtnListener);
						row.addView(observeButton);
					}
				}
				memberLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	//#region 畫面元件
	private static String value(HashMap<String, String> map, String key) {
		// Null becomes "" and other values are trimmed, so callers can test with equals("") and
		// build tags without null checks.
		String value = map.get(key);
		return value == null ? "" : value.trim();
	}

	/**
	 * The dark bar that holds the title and buttons on both pages and the command row on the
	 * console.
	 */
	private static LinearLayout newBar(Context context) {
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.rgb(60, 60, 60));
		bar.setPadding(10, 5, 10, 5);
		return bar;
	}

	/**
	 * White, 20sp and centered, for text on the dark bar.
	 */
	private static TextView newTitle(Context context, String text) {
		TextView title = new TextView(context);
		title.setText(text);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setGravity(Gravity.CENTER);
		return title;
	}

	/**
	 * Black, 18sp and padded, used for room-list messages, the console state and member rows.
	 */
	private static TextView newText(Context context, String text) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setPadding(20, 15, 20, 15);
		return textView;
	}

	/**
	 * setAllCaps(false) keeps the labels as written rather than upper-cased.
	 */
	private static Button newButton(Context context, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setAllCaps(false);
		return button;
	}
	//#endregion
}
