package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import jalsanor.hamastars.ebook.EPubReader.Database.EPubDatabaseOpenHelper;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.bookcaseView.NewBook;
import jalsanor.hamastars.ebook.database.SellingDataOpenHelper;
import jalsanor.hamastars.ebook.synchronism.WebCamView;
import jalsanor.hamastars.ebook.view.TextImageButton;

/**
 * 全域狀態：程式各處共用的靜態設定、登入資料、同步狀態與列舉。
 *
 * Everything here is static and lives for the whole process. The values below are the ones a
 * fresh start of this edition begins with; the screens and the sync service change them while
 * the app runs. Login state always starts logged out: nothing here passes a login or licence
 * check by itself.
 *
 * The classroom sync protocol (socket.ServiceManager and the relay server it talks to) takes its
 * numeric codes from the one table kept in {@link MessageDataType}, {@link ScreenSyncMessage}
 * and {@link ErrorCode}.
 */
public class GlobalSetting
{
	//#region 帳號與登入
	/** 使用者帳號 (user id); "" while logged out. */
	public static String Account = "";
	/** 使用者密碼; "" while logged out. */
	public static String PassWord = "";
	/** Display name from api/User/current; "" until a login has fetched it. */
	public static String UserName = "";
	/** User name sent to the sync server in UpdateInfo. */
	public static String AccountName = "";
	/** E-mail shown in the meeting watermark. */
	public static String EMail = "";
	/** Device MAC address sent with note authentication. */
	public static String MacAddress = "";
	/** Bearer token from api/User, sent as the Authorization header; "" while logged out. */
	public static String loginToken = "";
	/** True only after a successful login. */
	public static boolean isLogIn = false;
	/** Teacher login (teacher branches of the login, bookcase and toolbar). */
	public static boolean isTeacher = false;
	/** The kind of login in use; null until a login sets it. */
	public static LoginType currentloginType = null;
	/** Google sign-in, set up by MainActivity at start. */
	public static GoogleSignInOptions googleSignInOptions = null;
	/**
	 * Made together with googleSignInOptions; null until then.
	 */
	public static GoogleSignInClient googleSignInClient = null;
	/** The URL the in-app web page opens. */
	public static String webURL = "";
	/** Query part of the last book URL opened from outside the app. */
	public static String urlParams = "";
	//#endregion

	//#region 畫面與裝置
	/** The Activity in front; each Activity sets itself here in onResume. */
	public static Activity currentActivity = null;
	/** Longer and shorter side of the display in pixels (CheckDeviceLayout). */
	public static int displayLong = 0;
	/**
	 * The shorter side; displayLong holds the longer one.
	 */
	public static int displayWide = 0;
	/** Scale of the display against the design size (CheckDeviceLayout). */
	public static double scaleWidth = 1.0;
	/**
	 * 1.0 means no scaling, the value until CheckDeviceLayout runs.
	 */
	public static double scaleHeight = 1.0;
	/** Configuration.orientation of the bookcase. */
	public static int orientation = 0;
	/** The waiting dialog shown by Utility.showWaitingMessage. */
	public static ProgressDialog progressDialog = null;
	/** Network state found by the last check. */
	public static boolean hasNetwork = false;
	/** Language of the exam and menu texts. */
	public static DefaultLanguage defaultLanguage = DefaultLanguage.tw;
	//#endregion

	//#region 書櫃
	/** The shared database helper, made by Utility.initSQLite. */
	public static SellingDataOpenHelper dataOpenHelper = null;
	/** The ePub reader's database helper, made by Utility.initSQLite. */
	public static EPubDatabaseOpenHelper ePubDatabaseOpenHelper = null;
	/** Category id of the open bookcase; -1 until one is chosen (the default category is used then). */
	public static int latestSelectedBookCaseCategoryID = -1;
	/** Category type of the open bookcase. */
	public static String latestSelectedBookCaseCategoryType = null;
	/** Title shown on the bookcase bar. */
	public static String bookCaseTitleName = "";
	/** Conference bookcase: 0 = before the meeting, 1 = in the meeting. */
	public static int conferenceBookCaseState = 0;
	/** Book file name -> server file id (filled by the web store page, read when a download is saved). */
	public static HashMap<String, String> dataID2FileID = null;
	/** Set when the static state was lost, so Activities restart the app. */
	public static boolean valueHasBeenReseted = false;
	/** Value of Config.resourceIsSingleBook when Config.useGlobalResourceIsSingleBookTAG is on. */
	public static boolean globalResourceIsSingleBookTAG = false;
	/** Store manager; the store button is enabled only once it exists. */
	public static Object mgr = null;
	/** System.nanoTime() of the last bookcase state change. */
	public static long preStateTime = 0;
	/** Seconds left before an untouched meeting hub closes; touch resets it to 1800. */
	public static int meetingHubTouchTimeoutCountdown = 1800;
	//#endregion

	//#region 閱讀與編輯
	/** Authoring (GoEzBook edit) mode. */
	public static boolean isEditBook = false;
	/** Trial/expiry state of the open book: -1 = not checked, 1 = trial, 2 = expired. */
	public static int CheckExpireDay = -1;
	/** CSIM watermark variant: 0 = none, 1..18 = CSIM editions. */
	public static int isCSIM = 0;
	/** Book resources are encrypted; decrypted when Config.cipherEnable is on as well. */
	public static boolean isCipherEnable = true;
	/** Background music switch of the player. */
	public static boolean backgroundMusicEnable = false;
	/** Exam modes: favourites only, most-missed only, random question order. */
	public static boolean isMyFavorite = false;
	public static boolean isMostError = false;
	public static boolean isRandomQuestion = false;
	/** Page turning by swipe. */
	public static boolean isGestureTurnPageEnabled = true;
	/** Another app is in front (the timeout countdown is frozen then). */
	public static boolean isInOutterAPP = false;
	/** Seconds left before the reader closes for inactivity. */
	public static int timerCount = 1800;
	/** Timer that counts timerCount down. */
	public static Timer timeoutTimer = null;
	/** Asset sub-folder "type{N}" of the toolbar, object and panel images. */
	public static int toolBarButtonVersion = 1;
	/** Toolbar id -> button ids; null until the toolbar is built. */
	public static HashMap<Integer, List<Integer>> toolBarButtonArrays = null;
	/** The function id of each toolbar button, filled by ButtonController. */
	public static HashMap<TextImageButton, Integer> toolBarButtonId = null;
	/** The page a toolbar tool was used on, so that a result coming back later lands on that page. */
	public static GeneralProcedureSlice currentProcedureSlice = null;
	/** The new-book editor panel of the bookcase; null while none is open. */
	public static NewBook newBookV2 = null;
	/** The webcam window of a synced classroom; null while none is shown. */
	public static WebCamView webCamView = null;
	/** Resource file base name -> stored file name, filled while saving, read by the book export. */
	public static HashMap<String, Object> resDictionary = new HashMap<String, Object>();
	/** Data of a new book. */
	public static String newBookName = "";
	/**
	 * The new-book fields all start empty, like newBookName.
	 */
	public static String newBookAuthor = "";
	public static String newBookPurpose = "";
	public static String newBookIntroduction = "";
	/** Strokes and stickies go to the dual-sync peer. */
	public static boolean isDualSyncEnabled = false;

	/**
	 * Read and written only through isFileExporting and setFileExporting. It starts false, so
	 * pages load thumbnails.
	 */
	private static boolean fileExporting = false;

	/**
	 * 是否正在匯出檔案：pages then load their full image instead of the thumbnail.
	 */
	public static boolean isFileExporting()
	{
		return fileExporting;
	}

	public static void setFileExporting(boolean _isFileExporting)
	{
		fileExporting = _isFileExporting;
	}
	//#endregion

	//#region 教學雲
	/** Teaching cloud class; -1 = none. */
	public static int teachingCloudClassID = -1;
	/**
	 * None until a teaching cloud login sets a type.
	 */
	public static TeachingCloudLoginType teachingCloudLoginType = TeachingCloudLoginType.None;

	/**
	 * Written only through setTeacingCloudEnterRoom; false until then.
	 */
	private static boolean teacingCloudEnterRoom = false;

	/**
	 * 教學雲是否進入教室
	 */
	public static void setTeacingCloudEnterRoom(boolean _isEnterRoom)
	{
		teacingCloudEnterRoom = _isEnterRoom;
	}

	//#endregion

	//#region 同步 (classroom sync)
	public static ScreenSynState screenSynState = ScreenSynState.screenSynStateNone;
	/**
	 * A fresh start is neither sender, receiver nor host.
	 */
	public static ScreenSynHostState screenSynHostState = ScreenSynHostState.screenSyncStateNonHost;
	/** Set while this device is observed; null otherwise. */
	public static ScreenSynObserveState screenSynObserveState = null;
	/**
	 * Audio and video streams are tracked apart, both starting in the none state.
	 */
	public static StreamSyncState streamAudioSyncState = StreamSyncState.streamSyncStateNone;
	public static StreamSyncState streamVideoSyncState = StreamSyncState.streamSyncStateNone;
	/** The next sync started is the first one (set again when a sync ends). */
	public static boolean firstTimeScreenSyn = true;
	/** UID the sync server gave this client (SetUID); null when there is none. */
	public static String UID = null;
	/** System.currentTimeMillis() when UID was set. */
	public static long UIDStartTime = 0;
	/** System.currentTimeMillis() until which a kept UID may be used to reconnect. */
	public static long UIDValidTime = 0;
	/** UID of the member whose audio/video stream is shown. */
	public static String currentStreamUID = null;
	/**
	 * The room details stay null until a room is known.
	 */
	public static String meetingRoomID = null;
	public static String meetingRoomIDtemp = null;
	public static String meetingRoomName = null;
	public static String meetingRoomBeginTime = null;
	/** Room to enter right after connecting. */
	public static String initialMeetingRoomID = null;
	/** Enter the room and ask for the sender's state right after connecting. */
	public static boolean isAutoSync = false;
	public static boolean isRestore = false;
	public static boolean clickSynBtn = false;
	/** Waiting for the sync service to connect. */
	public static boolean isInWaitFlag = false;
	/** Seconds between connection checks, as set by the server (ConnectionCheckTimeOut). */
	public static int ConnectionCheckTimeOut = 30;
	/**
	 * Reconnection attempts; 0 at start.
	 */
	public static int reconnectTimes = 0;
	/** How often the page notes were sent again after a connection check (at most 4). */
	public static int bookStateRepeatlyConfirmCount = 0;
	/** Last instruction serial number received; -1 = none yet. */
	public static int finalSerialNumber = -1;
	/** Screenshot sent or received with a sync message. */
	public static byte[] ScreenshotImageByte = null;
	/** Last desktop capture image put together from UDP chunks. */
	public static byte[] desktopSyncImageByte = null;

	/** Messages (extra "Message") of the MAIN_RECEIVER broadcast that are not sync codes. */
	public static final String serviceMessageLobbyStart = "LobbyStart";
	/**
	 * These texts share the "Message" extra with sync codes sent as decimal text. None of them is
	 * a number, so none can be mistaken for a code.
	 */
	public static final String serviceMessageLobbyStartConsoleView = "LobbyStartConsoleView";
	public static final String serviceMessageDownloadAllBook = "DownloadAllBook";
	public static final String serviceMessageSendAllBookInfo = "SendAllBookInfo";
	//#endregion

	//#region 列舉
	public static enum PlatForm
	{
		Phone,
		Tablet
	}

	public static enum PlayMode
	{
		singlePage,
		doublePage,
		exam,
		doublePageExam
	}

	public static enum PlayState
	{
		play,
		stop
	}

	public static enum BookTurnSide
	{
		TurnLeft,
		TurnRight
	}

	public static enum PageTurnSide
	{
		leftToRight,
		rightToLeft
	}

	public static enum ButtonSide
	{
		left,
		right,
		top
	}

	public static enum CurrentTouchState
	{
		none,
		draw,
		drawAnnotation,
		erase,
		stickyDraw,
		stickyText,
		editText,
		importPic,
		webSearch,
		rotation,
		picturescroll,
		addHyperlink,
		shareScreenshotToSocialNetwork,
		materialLibrary,
		stamp,
		slideShow,
		erasingPicture,
		mask
	}

	public static enum DrawColor
	{
		none,
		red,
		blue,
		black,
		userDefined
	}

	public static enum DefaultLanguage
	{
		/**
		 * tw is the starting value of defaultLanguage.
		 */
		tw,
		en,
		th,
		id,
		vi
	}

	public static enum LanguageState
	{
		tw,
		foreign
	}

	public static enum NoteSource
	{
		local,
		download
	}

	/**
	 * 題型。The stored question type is the ordinal (Utility.intToQuestionType), so this order is fixed.
	 */
	public static enum QuestionType
	{
		/**
		 * Stored ordinals: none 0, ox 1, singleChoice 2, multipleChoice 3, shortTextAnswer 4,
		 * screenshot 5. A new type goes after screenshot, or stored questions change type.
		 */
		none,
		ox,
		singleChoice,
		multipleChoice,
		shortTextAnswer,
		screenshot
	}

	public static enum RecordState
	{
		off,
		on,
		demo
	}

	public static enum RecordStateAnswer
	{
		hide
	}

	public static enum MediaRecordState
	{
		off,
		on
	}

	public static enum ScreenButtonState
	{
		off,
		on
	}

	public static enum ScreenShotState
	{
		Send,
		Close
	}

	public static enum ScreenshotChoice
	{
		none,
		fullScreen,
		subScreen
	}

	public static enum SubToolBarState
	{
		close
	}

	/** Type of Controller.toolBarDisplayMode; no mode is used yet. */
	public static enum ToolBarDisplayMode
	{
	}

	public static enum SyncExamButtonState
	{
		off
	}

	public static enum TeachingCloudCreateExamButtonState
	{
		off
	}

	public static enum TeachingCloudLoginType
	{
		None,
		Student,
		Teacher,
		SchoolManager,
		SystemManager
	}

	public static enum LoginType
	{
		Room
	}

	/** The names are stored in notes ("TypeOfHyperlink") and compared as text. */
	public static enum TypeOfHyperlink
	{
		/**
		 * The name, not the ordinal, is stored. Reordering is harmless, but renaming a constant
		 * leaves stored notes without a match.
		 */
		normal,
		youtube,
		googlemap
	}

	public static enum SyncAction
	{
		draw,
		erase,
		stickyDraw
	}

	public static enum EBookFileExtensionType
	{
		hamaEBook,
		nonHamaEBook,
		nonSupported,
		nonSupportedHamaEBook,
		supportedNonEBook
	}

	public static enum ScreenSynState
	{
		/**
		 * screenSynStateNone is the start value of screenSynState.
		 */
		screenSynStateNone,
		screenSynStateSender,
		screenSynStateReceiver
	}

	public static enum ScreenSynHostState
	{
		screenSyncStateHost,
		screenSyncStateNonHost
	}

	public static enum ScreenSynObserveState
	{
		screenSyncStateObservable
	}

	public static enum StreamSyncState
	{
		streamSyncStateNone
	}
	//#endregion

	//#region 同步協定代碼 (sync protocol codes)
	/**
	 * 封包項目型態：the int32 itemType of each item in a sync frame
	 * (frame := int32 totalLength, item*; item := int32 itemLength, int32 itemType, payload).
	 *
	 * 1..15 are items of the TCP session; 100 and 200.. are the connection and browser-sync
	 * message items; 1000.. are the media-stream items, most of which travel over UDP.
	 */
	public static enum MessageDataType
	{
		/**
		 * Only the numbers are the contract with the relay server. Reordering constants is
		 * harmless; renumbering one breaks frames in both directions.
		 */
		messageDataTypeScreenSyncMessage(1),
		messageDataTypeUID(2),
		messageDataTypeSetUID(3),
		messageDataTypeErrorCode(4),
		messageDataTypeInstructionSerialNumber(5),
		messageDataTypeBookName(6),
		messageDataTypeBookVersion(7),
		messageDataTypeBookPageIndex(8),
		messageDataTypePlayedAnimations(9),
		messageDataTypeScalAndScrollMotherBoard(10),
		messageDataTypeScreenshotImage(11),
		messageDataTypeFreeSwitchAccount(12),
		messageDataTypeBookSyncMessage(13),
		messageDataTypeApplicationSyncMessage(14),
		messageDataTypeNoteSyncDrawingData(15),
		messageDataTypeConnectionMessage(100),
		messageDataTypeBrowserSyncMessage(200),
		messageDataTypeBrowserURL(201),
		messageDataTypeBrowserScroll(202),
		messageDataTypeMediaStreamMessage(1000),
		messageDataTypeDestopCaptureImage(1001),
		messageDataTypeVideo(1002),
		messageDataTypeAudio(1003),
		messageDataTypeUdpSplitInfo(1004),
		messageDataTypeHolePunching(1005);

		/**
		 * Sent instead of the ordinal, so declaration order does not matter.
		 */
		private final int code;

		private MessageDataType(int _code)
		{
			code = _code;
		}

		/**
		 * 代碼（十進位文字）
		 */
		public static String fromMessage(MessageDataType _type)
		{
			// Example: messageDataTypeUdpSplitInfo gives "1004".
			return String.valueOf(_type.code);
		}

		/**
		 * 代碼
		 */
		public static int intfromMessage(MessageDataType _type)
		{
			// The value written as an item's int32 itemType.
			return _type.code;
		}
	}

	/**
	 * 同步訊息：the int32 content code inside a ScreenSync, Connection, BrowserSync or MediaStream
	 * item, and the "Message" extra (decimal text) of the broadcasts between the app and the sync
	 * service. Every code is unique, so fromInteger finds one constant for it.
	 *
	 * 1..21 book sync; 50..62 session commands of servers before sync version 1.6 (sent as
	 * ScreenSync items); 100..113 the same commands as Connection items (1.6 and later);
	 * 200.. browser sync; 300.. media stream; 400 note drawing. 900 and 901 never go on the
	 * wire: the service reports its own socket failures with them.
	 */
	public static enum ScreenSyncMessage
	{
		/**
		 * Book sync codes 1..21 run without gaps; each number is used once in the whole enum.
		 */
		screenSyncMessageOpenBook(1),
		screenSyncMessageJumpPage(2),
		screenSyncMessageNextPage(3),
		screenSyncMessagePrevPage(4),
		screenSyncMessagePlayAnimation(5),
		screenSyncMessageSyncPageNote(6),
		screenSyncMessageSyncBookNote(7),
		screenSyncMessageRequestPageIndex(8),
		screenSyncMessageRequestBookNote(9),
		screenSyncMessageRequestBookName(10),
		screenSyncMessageRequestPlayedAnimations(11),
		screenSyncMessageRequestScaleMothBoard(12),
		screenSyncMessageRequestScrollMotherBoard(13),
		screenSyncMessageRequestScaleAndScrollMotherBoard(14),
		screenSyncMessageRequestScreenshot(15),
		screenSyncMessageSyncScreenShot(16),
		screenSyncMessageShowScreenshot(17),
		screenSyncMessageHideScreenshot(18),
		screenSyncMessageRetuenBookcase(19),
		screenSyncMessageStartExam(20),
		screenSyncMessageEndExam(21),

		screenSyncMessageRequestVerification(50),
		screenSyncMessageUpdateInfo(51),
		screenSyncMessageRequestEnterRoom(52),
		screenSyncMessageRequestLeaveRoom(53),
		screenSyncMessageGetRoomInfoWithAccount(54),
		screenSyncMessageRequestReconnection(55),
		screenSyncMessageRequestSyncState(56),
		screenSyncMessageSetSyncState(57),
		screenSyncMessageRequestObserve(58),
		screenSyncMessageConnectionCheck(59),
		screenSyncMessageConnectionCheckTimeOut(60),
		screenSyncMessageInfoLost(61),
		screenSyncMessageCloseConnection(62),

		/**
		 * Not the old code plus 50 throughout, because 109 has no older twin. Up to RequestObserve
		 * it is plus 50 (58 -> 108); from ConnectionCheck on it is plus 51 (59 -> 110, 62 -> 113).
		 */
		connectionMessageRequestVerification(100),
		connectionMessageUpdateInfo(101),
		connectionMessageRequestEnterRoom(102),
		connectionMessageRequestLeaveRoom(103),
		connectionMessageGetRoomInfoWithAccount(104),
		connectionMessageRequestReconnection(105),
		connectionMessageRequestSyncState(106),
		connectionMessageSetSyncState(107),
		connectionMessageRequestObserve(108),
		connectionMessageRequestSyncInfo(109),
		connectionMessageConnectionCheck(110),
		connectionMessageConnectionCheckTimeOut(111),
		connectionMessageInfoLost(112),
		connectionMessageCloseConnection(113),

		browserSyncMessageOpenBrowser(200),
		browserSyncMessageRequestURL(201),
		browserSyncMessageRequestBrowserScroll(202),
		browserSyncMessageScrollBrowser(203),

		streamSyncMessageRequestDestopCapture(300),
		streamSyncMessageStartDestopCapture(301),
		streamSyncMessageStopDestopCapture(302),

		noteSyncMessageDraw(400),

		/**
		 * fromInteger maps 900 and 901 to these like any other code.
		 */
		screenSyncSocketFailed(900),
		socketTimeoutException(901),

		/** A code that is in none of the above; never sent. */
		screenSyncMessageUnknown(-1);

		/**
		 * Same role as MessageDataType.code.
		 */
		private final int code;

		private ScreenSyncMessage(int _code)
		{
			code = _code;
		}

		/**
		 * 代碼（十進位文字）
		 */
		public static String fromMessage(ScreenSyncMessage _message)
		{
			// Example: screenSyncMessageNextPage gives "3".
			return String.valueOf(_message.code);
		}

		/**
		 * 由代碼取得訊息；an unknown code gives screenSyncMessageUnknown (never null).
		 */
		public static ScreenSyncMessage fromInteger(int _code)
		{
			// Linear search; values() returns a new array on every call. The first constant with
			// the code wins, so a repeated number would hide the later constant.
			for (ScreenSyncMessage message : ScreenSyncMessage.values())
			{
				if (message.code == _code)
				{
					return message;
				}
			}
			// Also what fromInteger(-1) returns, since -1 is this constant's own code.
			return screenSyncMessageUnknown;
		}
	}

	/**
	 * 伺服器錯誤代碼：the int32 payload of a messageDataTypeErrorCode item.
	 */
	public static enum ErrorCode
	{
		/**
		 * Numbers set by the sync server; renumbering one makes its error items unreadable.
		 */
		requestReconnectionFailed(1),
		reconnectionRequestUIDNotFound(2);

		private final int code;

		private ErrorCode(int _code)
		{
			code = _code;
		}

		/**
		 * 代碼 (what the sync server sends for this error)
		 */
		public int getCode()
		{
			return code;
		}

		/**
		 * 由代碼取得錯誤；null for a code that is not listed.
		 */
		public static ErrorCode fromInteger(int _code)
		{
			for (ErrorCode errorCode : ErrorCode.values())
			{
				if (errorCode.code == _code)
				{
					return errorCode;
				}
			}
			// Unlike ScreenSyncMessage.fromInteger, there is no unknown constant here, so callers
			// must handle null.
			return null;
		}
	}
	//#endregion
}
