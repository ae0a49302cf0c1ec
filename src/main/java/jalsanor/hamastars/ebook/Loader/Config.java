/*
 * Holds the app's run-time settings as public static fields that other classes read and write
 * directly. The static block builds every service URL from HOST_URL and sets the default book
 * folder. The start activity's setters then fill in what depends on the device: file extensions by
 * screen size, the system bar height, storage paths under SDCardRoot, and the UI strings. The
 * remaining methods normalise and read the current book folder, parse the trial dates, and save
 * the screen-sync session to restore.dat.
 */
package jalsanor.hamastars.ebook.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import leadconn.ContentDecryptor;

import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.BookTurnSide;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ButtonSide;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;

/**
 * 程式設定：三民 (Sanmin) 版的靜態設定值。
 *
 * Every start Activity fills the run-time part in this order: assetManager, osVersion,
 * PackageName, setPlatForm, setVersion, setDirectoryPath, setStrings.
 *
 * The app's server is a setting: the Java system property "sanmin.host" (default
 * https://cloud.example/) gives HOST_URL, and every service URL below is built from it.
 */
public class Config {
	private static final String DEV = "Config";

	//#region 伺服器
	public static String HOST_URL;
	public static boolean isWebAPIEnabled = true;
	public static String loginURL;
	public static String loginMethod = "";
	public static String bookstoreUrl;
	public static String webpageUrl;
	public static String bookReadCountURL;
	/**
	 * setHostUrl resets only the URL fields, so a method name stored here keeps its value when the
	 * host changes.
	 */
	public static String bookReadCountMethod = "InsertBookReadCountByString";
	public static String noteListURL;
	public static String noteListMethod = "GetNoteListByString";
	public static String GetBookAESKeyServiceURL;
	public static String GetBookAESKeyServiceMethod = "GetBookAESKey";
	public static String SyncExamURL;
	public static String SyncExamWebService;
	public static String defaultSyncWebUrl;
	/**
	 * Stays null unless the system property is set.
	 */
	public static String screenSyncHostIP = System.getProperty("sanmin.sync.host");
	/**
	 * Integer.getInteger returns the default 0 when the property is missing or is not a valid
	 * integer.
	 */
	public static int screenSyncHostPort = Integer.getInteger("sanmin.sync.port", 0);
	public static double screenSyncVersion = 1.6;
	public static String urlSchemes = "sanmin://";
	public static String urlSchemes2 = "";
	/**
	 * Built once, when the class loads, from urlSchemes' value at that time; assigning urlSchemes
	 * later does not change it.
	 */
	public static String urlSchemesOut = urlSchemes + "bookcase";
	public static String passwordEncodeMode = "";
	//#endregion

	//#region 系統
	public static AssetManager assetManager;
	/**
	 * Both fields start as the device's SDK level. setVersion replaces currentAPIversion with the
	 * app's targetSdkVersion, so after that call the two can differ.
	 */
	public static int osVersion = Build.VERSION.SDK_INT;
	public static int currentAPIversion = Build.VERSION.SDK_INT;
	/**
	 * Empty until the start activity sets it. CommonThread compares it with the editor's package
	 * name before it draws the re-edit mark.
	 */
	public static String PackageName = "";
	public static PlatForm platForm = PlatForm.Phone;
	public static String MacAddress = null;
	public static String sharedPreferenceName = "Sanmin";
	public static String dbName = "Sanmin.db";
	/**
	 * Starts empty and is refilled by setStrings, so a lookup before that call finds no entry.
	 */
	public static HashMap<String, String> StringsDic = new HashMap<String, String>();
	//#endregion

	//#region 螢幕
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
	public static int systemBarHeight = 0;
	public static int device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	public static int device_screenLayoutDpi = DisplayMetrics.DENSITY_DEFAULT;
	public static int device_screenLayoutDpiType = DisplayMetrics.DENSITY_DEFAULT;
	public static float scaledTextValue = 1.0f;
	public static float WindowSizeRatio = 1.0f;
	//#endregion

	//#region 路徑
	public static File SDCardRoot = Environment.getExternalStorageDirectory();
	public static String ModifyRootDirectoryPath = "Sanmin";
	public static String RootDirectoryPath;
	public static String NewRootDirectoryPath;
	public static String ZipRootDirectoryPath = "";
	public static String BaseTargetDirectoryPath = "";
	public static String ResourceDirectoryPath = "Resource";
	public static String restoreFilePath = "";
	/**
	 * setTargetDirectoryPath strips trailing separators before storing a value here; assigning the
	 * field directly skips that.
	 */
	public static String _TargetDirectoryPath = "";
	public static String singleBookRootPath = "";
	public static String userAsignedFolder = "";
	public static String userAsignedTargetBook = "";
	public static String Book2 = "Book2";
	public static String ElectronicBookmarks = "ElectronicBookmarks";
	//#endregion

	//#region 檔名
	public static String FileExtension = "aph";
	public static String OptionFileExtension = "apa";
	public static String FinalFileExtension = "aca";
	/**
	 * Mutable lists, so other code can add extensions at run time.
	 */
	public static List<String> otherEBookExtension = new ArrayList<String>(Arrays.asList("epub"));
	public static List<String> otherFileExtension = new ArrayList<String>(Arrays.asList("pdf", "xml"));
	public static String bookSettingXML = "BookSetting";
	public static String EmptyBook = "EmptyBook";
	/**
	 * Used both as the name of the marker file inside a book folder that is being edited and as
	 * the view tag CommonThread uses to find the edit mark again.
	 */
	public static String isEditBook = "isEditBook";
	public static String doneEditBook = "doneEditBook";
	public static String userCreateObjectDirectoryName = "userCreateObject";
	public static String userCreateObjectDictionaryFileName = "userCreateObjectDictionary";
	public static String downloadSaveFileFileName = "userCreateObjectDictionaryDOWNLOAD";
	public static String currentNoteFileName = "currentNote";
	//#endregion

	//#region 書櫃
	public static String bookCaseBarVersion = "1";
	public static int BookCaseCategoryState = 1;
	public static int BookCaseComboBox = 0;
	/**
	 * Eight slots, all zero until something fills them.
	 */
	public static int[] BookCaseTemplateList = new int[8];
	public static int drawableinbookmark = 0;
	public static int bookcaseTitleTextColor = Color.BLACK;
	public static int defaultBookCaseCategoryID = 100000;
	public static String defaultBookCaseCategoryType = "Books";
	/**
	 * Display name of the default category; defaultBookFolderName is the folder on disk that
	 * resetDirectoryPath joins to the root.
	 */
	public static String defaultBookCategoryName = "個人書架";
	public static String defaultBookFolderName = "Books";
	public static String depCode = "";
	public static String TargetBookcase = "";
	public static String PreviousBookCase = "";
	public static int CurrentBookPosition = 0;
	public static String meetingVersion = "";
	public static boolean fliperBookCaseLoadThreadEnable = true;
	public static boolean bookCaseNormalViewEnable = true;
	public static boolean bookCasePositionByIndex = false;
	public static boolean downloadPutFirst = true;
	public static boolean isEnableOffsetDownload = true;
	public static boolean isCreateTempDirectoryOnDownloading = false;
	public static boolean ignoreDownloadingBookExtensionName = false;
	public static boolean downloadBookWithFinish = false;
	public static boolean eBookHubSynDownload = false;
	public static boolean isBookCategory = true;
	public static boolean addDeleteCategoryEnable = true;
	public static boolean isNewCategorySource = true;
	public static boolean isSearchEnable = true;
	public static boolean isWriteBackBookListXML = true;
	public static boolean isMarqueeEnable = false;
	public static boolean screenKeepOnEnable = false;
	public static boolean checkNetworkEnable = true;
	public static boolean bookCountEnable = false;
	public static boolean isOpenBookWithAccountEnabled = true;
	public static boolean isDeletePreviousUserBooksAfterLoginEnabled = false;
	public static boolean isCheckBookVersionInBookcaseEnabled = false;
	public static boolean isUseGlobalSettingWebURL = true;
	public static boolean useGlobalResourceIsSingleBookTAG = false;
	public static boolean resourceIsSingleBook = false;
	public static boolean apkExpansionFilesEnable = false;
	//#endregion

	//#region 登入與驗證
	public static boolean loginAtBegin = false;
	public static boolean isAutoLoginAtBookCaseEnabled = false;
	public static boolean isEnableCustomLoginDialog = false;
	public static boolean isSinglesignonEnable = false;
	public static boolean loginFake = false;
	public static boolean errorLoginFinish = false;
	public static boolean errorLoginLockDelete = false;
	public static boolean libraryValidationEnable = true;
	public static boolean validationservice = true;
	/** Trial end of the bookcase ("yyyy/MM/dd"); none is granted, so the bookcase check fails until one is set. */
	public static String tryBookCaseDate = "";
	/** First day of the trial watermark ("yyyy/MM/dd"); empty = shown from the start. */
	public static String waterMarkOpenDate = "";
	//#endregion

	//#region 加密
	public static String AESKey = "";
	public static String cipherVersion = "1";
	public static boolean cipherEnable = true;
	public static boolean dynamicBookAESKeyEnable = false;
	public static boolean isLeadconnCipher = false;
	/** The vendor cipher of the builds with isLeadconnCipher; this edition has none. */
	public static ContentDecryptor lcde = null;
	//#endregion

	//#region 背景工作
	/** The worker the single-book launchers start when no bookcase has started one. */
	public static CommonThread commonThread = null;
	//#endregion

	//#region 版本
	public static boolean isEBag = false;
	public static boolean isEBagCombineEBook = false;
	public static boolean isEBagInBookMark = false;
	public static boolean isHamaBook = false;
	public static boolean IsGoEzB_BookCase = false;
	public static boolean isMeetingHub = false;
	public static boolean isNewtonkids = false;
	public static boolean isExecutiveYuan = false;
	public static boolean isExecutiveYuanV2 = false;
	public static boolean isControlYuan = false;
	public static boolean isGChina = false;
	public static boolean isTeachingCloud = false;
	public static boolean isLeaderExam = false;
	public static boolean isMultiLanguageEnable = false;
	public static boolean TinCanRecode = false;
	public static boolean uploadAPACid = false;
	//#endregion

	//#region 閱讀器
	public static PlayMode initialPlayMode = PlayMode.singlePage;
	public static BookTurnSide bookTurnSide = BookTurnSide.TurnLeft;
	public static String bookBackgroundColor = "";
	public static int bufferPage = 1;
	public static double flipPageRatio = 0.5;
	public static boolean flipPageUsingRatio = false;
	public static boolean PageTurnEffectSmooth = false;
	public static boolean showPageTurnEffect = true;
	public static boolean turnPageKeepScaleEnable = false;
	public static boolean singlePageHalfPage = false;
	public static boolean autoPlayRepeat = false;
	public static boolean createImageWhenLoadViewImage = true;
	public static boolean loadCurrentWhiteboardObjectEnable = false;
	public static boolean useSAXPaser = true;
	public static boolean isOnlyOneSection = true;
	public static boolean imageViewPlusScrollView = false;
	public static boolean layerIndexEnable = true;
	public static boolean enableAnimation = true;
	public static boolean animationSkip = true;
	public static boolean isPictureObjectAnimation = true;
	public static boolean ImageSectionBackgroundGIFenable = true;
	public static boolean isTextObjectEnable = true;
	public static boolean isRotationImageEnable = true;
	public static boolean isSlideshowObjectEnable = true;
	public static boolean isPanoramaObjectEnable = true;
	public static boolean isAnimationPictureEnable = true;
	public static boolean InteractivePictureMoveEnable = true;
	public static boolean validCorrectAndErrorRectangle = true;
	public static boolean randomQuestion = false;
	public static boolean additionalFileNotUseIntent = false;
	public static boolean isParentViewMethodEnable = false;
	public static boolean VideoReScale = false;
	public static boolean clickHighlight = true;
	public static boolean touchHintEnable = true;
	public static boolean thumbnailProportional = true;
	public static boolean notesGalleryHintEnable = true;
	public static boolean SenserEnable = false;
	public static boolean useMicroPhone = false;
	public static boolean enableWatermark = true;
	public static boolean enableJARwaterMark = false;
	public static boolean isPermanentWatermarkEnabled = false;
	public static boolean isCheckExpireDayPicture = true;
	/** Centre watermark (account and time, opacity from the meeting room data): meeting-hub editions only. */
	public static boolean enableCenterWatermark = false;
	//#endregion

	//#region 筆記
	public static boolean brushNewVer = true;
	public static boolean isHighLightPenEnabled = false;
	public static boolean TwoPageCorssNoteEnable = false;
	public static boolean stickyBorderLimitEnable = true;
	public static boolean noteXMLExtendSource = false;
	public static boolean notesFileNameEqualsAccount = false;
	public static boolean isSaveAlwaysOverwriteUserCreateXML = false;
	//#endregion

	//#region 測驗
	public static boolean doubleCanExam = true;
	public static boolean examModify = true;
	public static boolean isAutoSwitchExam = false;
	public static boolean IsContinueRecord = false;
	public static boolean examinesRecord = false;
	public static boolean opRecordShowWrongQuestion = true;
	public static String operationRecordVersion = "1.3";
	public static boolean IsShowExamResult = false;
	//#endregion

	//#region 工具列
	// The main bar holds what a phone's width takes (8 buttons); the others are in the sub-toolbars of the note (51),
	// insert (77) and tools (71) buttons. The teacher's tools add the classroom's: number picker, timer, whiteboards,
	// re-sync, screenshots to the class, the shared browser and the drawing board.
	public static String buttonStudentOrder = "-1:2-3-6-5-20-51-77-71;51:21-8-36-73-74-34-76-13-22-69-70-25-26-83-49;77:18-19-14-33-78-30-17;71:72-27-43-7-9-12-10-16-31-48-67-29";
	/**
	 * Same as the student order in the main bar and in the 51 and 77 groups; only group 71
	 * differs, with the extra classroom buttons listed before the shared tools.
	 */
	public static String buttonTeacherOrder = "-1:2-3-6-5-20-51-77-71;51:21-8-36-73-74-34-76-13-22-69-70-25-26-83-49;77:18-19-14-33-78-30-17;71:72-80-81-15-16-31-24-41-35-42-27-43-7-9-12-10-48-67-29";
	/**
	 * Starts with the student layout.
	 */
	public static String buttonOrder = buttonStudentOrder;
	public static String[] toolBarButtonGroup = new String[] { "20-21-18-19-8" };
	public static List<String> invisibleToolBarButtonList = new ArrayList<String>();
	public static ButtonSide buttonSide = ButtonSide.left;
	public static int buttonColumnNum = 1;
	public static int buttonSize = 0;
	public static int buttonNum = 0;
	public static int topButtonGap = 1;
	public static int leftButtonGap = 1;
	public static boolean modifyButtonSize = true;
	public static boolean ButtonWithText = true;
	public static boolean hideToolBar = false;
	public static boolean toolBarShowDefault = false;
	public static boolean oneColorPaintEnable = false;
	public static boolean loadSearchXMLAfterClick = true;
	public static boolean goEzBookImportMovieEnable = false;
	public static boolean isRecordingVideoEnabled = false;
	public static boolean isImportingVideoEnabled = false;
	public static boolean isOperationRecordBtnEnabled = false;
	//#endregion

	//#region 同步
	public static boolean screenSynchronousEnable = true;
	public static boolean screenSynScreenShotEnable = true;
	public static boolean browserSyncMessageEnable = true;
	public static boolean connectionCheckTimerV2 = true;
	public static boolean screenSyncSerialNumEnable = false;
	public static boolean detectingTouchTimeOut = false;
	public static boolean isEnforcementSync = false;
	public static boolean isCanNotInterruptSync = false;
	public static boolean videoStreamEnable = false;
	public static boolean multiThreadAudioStream = false;
	public static boolean singleAudio = true;
	//#endregion

	static {
		// Static initialisers run in source order, so every field above already has its default
		// here: ModifyRootDirectoryPath and defaultBookFolderName are set, and bookstoreUrl is
		// still null, so setHostUrl builds it. Reading GlobalSetting.loginToken also loads
		// GlobalSetting.
		setHostUrl(System.getProperty("sanmin.host", "https://cloud.example/"));
		resetDirectoryPath();
	}

	/**
	 * Sets HOST_URL (always ending with "/") and every service URL built from it. The bookstore
	 * page is left alone once a login has put its token into it; otherwise it carries the token
	 * of the login screen's login, as the main screen's store does (MainActivity.loadWebPage).
	 */
	private static void setHostUrl(String host) {
		// Adds a missing trailing slash, so each suffix below joins without doubling it. A host
		// written as "host" and one written as "host/" both give "host/api/User".
		HOST_URL = host.endsWith("/") ? host : host + "/";
		loginURL = HOST_URL + "api/User";
		bookReadCountURL = HOST_URL + "WebService/BookReadCountService.asmx";
		noteListURL = HOST_URL + "WebService/NoteListService.asmx";
		GetBookAESKeyServiceURL = HOST_URL + "WebService/BookAESKeyService.asmx";
		SyncExamWebService = HOST_URL + "WebService/SyncExamService.asmx";
		SyncExamURL = HOST_URL + "SyncExam/ExamResult.aspx";
		defaultSyncWebUrl = HOST_URL;
		// The URL this method builds holds "?token=" and "&isPhone", never "v=m&token". It is
		// therefore rebuilt on every call and picks up the current login token. Only a URL set
		// elsewhere that contains "v=m&token" is left unchanged.
		if (bookstoreUrl == null || !bookstoreUrl.contains("v=m&token")) {
			// With no token, the page is HOST_URL + "phone.html" with no query.
			bookstoreUrl = HOST_URL + "phone.html" + (GlobalSetting.loginToken.equals("") ? ""
					: "?token=" + GlobalSetting.loginToken + "&isPhone=true&href=/");
			// webpageUrl follows bookstoreUrl only when bookstoreUrl is rebuilt here.
			webpageUrl = bookstoreUrl;
		}
	}

	public static void setPlatForm(int sdk, Context context) {
		// isTablet decides by the configured screen size class, not by pixel counts.
		if (isTablet(context)) {
			platForm = PlatForm.Tablet;
			FileExtension = "apa";
			OptionFileExtension = "aph";
		} else {
			platForm = PlatForm.Phone;
			FileExtension = "aph";
			OptionFileExtension = "apa";
		}
		// Honeycomb (3.x) counts its bottom system bar in the display height; later versions
		// leave it out of the metrics the app reads.
		if (sdk >= Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			systemBarHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		else
			systemBarHeight = 0;
	}

	public static void setVersion(String packageName, Context context) {
		// The system property wins when it is set. Otherwise the current HOST_URL is applied
		// again; it already ends with "/", so nothing is doubled, and the bookstore URL is rebuilt
		// with the latest login token.
		setHostUrl(System.getProperty("sanmin.host", HOST_URL));
		// Replaces the device SDK level with the level the app targets.
		currentAPIversion = context.getApplicationInfo().targetSdkVersion;
		Log.d(DEV, "setVersion " + packageName + " host=" + HOST_URL + " api=" + currentAPIversion);
	}

	public static void setDirectoryPath(String packageName, Context context) {
		// as MainActivity sets it, for a bookcase that another app starts first
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			SDCardRoot = new File(context.getExternalFilesDir("") + File.separator + "Sanmin" + File.separator);
		// Undoes any earlier override of the two folder names before resetDirectoryPath rebuilds
		// RootDirectoryPath from them; calling resetDirectoryPath first would keep the old name.
		ModifyRootDirectoryPath = "Sanmin";
		ResourceDirectoryPath = "Resource";
		resetDirectoryPath();
		String appRoot = new File(SDCardRoot, ModifyRootDirectoryPath).getAbsolutePath();
		// With appRoot at <root>/Sanmin, the zip folder is <root>/Sanmin/Zip and the restore file
		// is <root>/Sanmin/restore.dat; writeBackRestoreFile writes to the latter.
		ZipRootDirectoryPath = appRoot + "/Zip";
		BaseTargetDirectoryPath = appRoot;
		restoreFilePath = appRoot + "/restore.dat";
	}

	/**
	 * 回到預設分類資料夾
	 */
	public static void resetDirectoryPath() {
		// With the defaults this gives "Sanmin/Books", with no leading separator.
		RootDirectoryPath = ModifyRootDirectoryPath + "/" + defaultBookFolderName;
		// Points the new-root path at the same default folder, so after a reset the two match.
		NewRootDirectoryPath = RootDirectoryPath;
	}

	public static void setStrings(Context context) {
		// Clearing first stops entries from an earlier call from surviving a refill.
		StringsDic.clear();
		StringsDic.put("okMsg", "確定");
		StringsDic.put("cancelMsg", "取消");
		StringsDic.put("yesMsg", "是");
		StringsDic.put("noMsg", "否");
		StringsDic.put("closeMsg", "關閉");
		StringsDic.put("account", "帳號");
		StringsDic.put("password", "密碼");
		StringsDic.put("name", "名稱");
		StringsDic.put("loginTitle", "登入");
		StringsDic.put("loginerror", "帳號或密碼錯誤");
		StringsDic.put("loginsuccess", "登入成功");
		StringsDic.put("alreadylogout", "已登出");
		StringsDic.put("tryVerMsg", "試用期已結束");
		StringsDic.put("newVersionMsg", "此版本不適用於您的裝置，請下載新版本");
		StringsDic.put("categoryMsg", "分類");
		StringsDic.put("existMsg", "已存在");
		StringsDic.put("keyInCategoryNameMsg", "請輸入分類名稱");
		StringsDic.put("choiceImportBookMsg", "請選擇要匯入的書");
		StringsDic.put("deleteSuccessMsg", "刪除成功");
		StringsDic.put("eraseMsg", "確定要刪除嗎？");
		StringsDic.put("onProcessing", "處理中");
		StringsDic.put("firstTimeParse", "第一次開啟，資料處理中，請稍候");
		StringsDic.put("lastPageAlert", "此頁為最後一頁");
		StringsDic.put("portraitMode", "請切換為單頁模式");
		StringsDic.put("imageSource", "圖片來源");
		StringsDic.put("mediaLibrary", "媒體庫");
		StringsDic.put("changeBackground", "已更換背景");
		StringsDic.put("clearBackground", "已清除背景");
		StringsDic.put("selectCorrectDocument", "請選擇正確的筆記");
		StringsDic.put("uploadFailed", "上傳失敗");
		StringsDic.put("sendcannotstop", "同步發送端無法中斷同步");
		StringsDic.put("shareScreen", "分享畫面");
		StringsDic.put("studentAnswer", "學生作答");
		StringsDic.put("viewResults", "觀看結果");
		StringsDic.put("viewResultsFail", "無法取得結果");
		StringsDic.put("addFavorite", "已加入我的最愛");
		StringsDic.put("deleteFavorite", "已從我的最愛移除");
		StringsDic.put("backMenu", "回選單");

		// Each language variant is its own key with a TW, EN, TH, ID or VI suffix; a bare key
		// holds the Chinese text. TopicJump, AlreadyAddFavo and AlreadyDeleteFavo have only
		// suffixed keys, so a lookup by the bare name finds nothing.
		StringsDic.put("AddFavo", "加入最愛");
		StringsDic.put("AddFavoTW", "加入最愛");
		StringsDic.put("AddFavoEN", "Add to Favorites");
		StringsDic.put("AddFavoTH", "เพิ่มในรายการโปรด");
		StringsDic.put("AddFavoID", "Tambah ke Favorit");
		StringsDic.put("AddFavoVI", "Thêm vào yêu thích");
		StringsDic.put("DeleteFavo", "移除最愛");
		StringsDic.put("DeleteFavoTW", "移除最愛");
		StringsDic.put("DeleteFavoEN", "Remove from Favorites");
		StringsDic.put("DeleteFavoTH", "ลบออกจากรายการโปรด");
		StringsDic.put("DeleteFavoID", "Hapus dari Favorit");
		StringsDic.put("DeleteFavoVI", "Xóa khỏi yêu thích");
		StringsDic.put("AlreadyAddFavoTW", "已加入我的最愛");
		StringsDic.put("AlreadyAddFavoEN", "Added to Favorites");
		StringsDic.put("AlreadyAddFavoTH", "เพิ่มในรายการโปรดแล้ว");
		StringsDic.put("AlreadyAddFavoID", "Sudah ditambahkan ke Favorit");
		StringsDic.put("AlreadyAddFavoVI", "Đã thêm vào yêu thích");
		StringsDic.put("AlreadyDeleteFavoTW", "已從我的最愛移除");
		StringsDic.put("AlreadyDeleteFavoEN", "Removed from Favorites");
		StringsDic.put("AlreadyDeleteFavoTH", "ลบออกจากรายการโปรดแล้ว");
		StringsDic.put("AlreadyDeleteFavoID", "Sudah dihapus dari Favorit");
		StringsDic.put("AlreadyDeleteFavoVI", "Đã xóa khỏi yêu thích");
		StringsDic.put("FinishTest", "完成測驗");
		StringsDic.put("FinishTestTW", "完成測驗");
		StringsDic.put("FinishTestEN", "Finish Test");
		StringsDic.put("FinishTestTH", "ส่งแบบทดสอบ");
		StringsDic.put("FinishTestID", "Selesai Tes");
		StringsDic.put("FinishTestVI", "Hoàn thành bài kiểm tra");
		StringsDic.put("TopicJumpTW", "題目跳頁");
		StringsDic.put("TopicJumpEN", "Go to Question");
		StringsDic.put("TopicJumpTH", "ไปที่คำถาม");
		StringsDic.put("TopicJumpID", "Ke Soal");
		StringsDic.put("TopicJumpVI", "Đến câu hỏi");
		StringsDic.put("backHome", "回首頁");
		StringsDic.put("backHomeTW", "回首頁");
		StringsDic.put("backHomeEN", "Home");
		StringsDic.put("backHomeTH", "หน้าแรก");
		StringsDic.put("backHomeID", "Beranda");
		StringsDic.put("backHomeVI", "Trang chủ");
		StringsDic.put("languageSwitch", "語言切換");
		StringsDic.put("languageSwitchTW", "語言切換");
		StringsDic.put("languageSwitchEN", "Language");
		StringsDic.put("languageSwitchTH", "เปลี่ยนภาษา");
		StringsDic.put("languageSwitchID", "Ganti Bahasa");
		StringsDic.put("languageSwitchVI", "Đổi ngôn ngữ");
		StringsDic.put("wrongAnswerList", "錯題列表");
		StringsDic.put("wrongAnswerListTW", "錯題列表");
		StringsDic.put("wrongAnswerListEN", "Wrong Answers");
		StringsDic.put("wrongAnswerListTH", "รายการข้อที่ผิด");
		StringsDic.put("wrongAnswerListID", "Daftar Jawaban Salah");
		StringsDic.put("wrongAnswerListVI", "Danh sách câu sai");
	}

	public static boolean isTablet(Context context) {
		// Masks out the size class: large and xlarge count as tablets, while small, normal and
		// undefined (0) count as phones.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 目前書本資料夾 (absolute, without a trailing separator)
	 */
	public static String getTargetDirectoryPath() {
		// Empty until setTargetDirectoryPath is called.
		return _TargetDirectoryPath;
	}

	public static void setTargetDirectoryPath(String path) {
		// A null path is stored as "", so callers never get null back.
		if (path == null)
			path = "";
		// Removes every trailing separator but stops at length 1, so "/a/b//" becomes "/a/b" while
		// a lone "/" is kept.
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator)))
			path = path.substring(0, path.length() - 1);
		_TargetDirectoryPath = path;
	}

	/**
	 * 目前書本的資料夾名稱
	 */
	public static String getCurrentBookName() {
		String path = getTargetDirectoryPath();
		// Takes the text after the last '/': "/x/Books/Math" gives "Math", a path without '/'
		// comes back whole, and "" or "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getTryBookCaseDate() {
		return tryBookCaseDate;
	}

	public static String getwaterMarkOpenDate() {
		return waterMarkOpenDate;
	}

	public static boolean getEnableCenterWatermark() {
		return enableCenterWatermark;
	}

	/**
	 * Parses "yyyy/MM/dd". A missing or unreadable date gives the start of 1970, so a trial date
	 * that can't be read has already passed.
	 */
	public static Date getDate(String date) {
		// A null or empty string skips parsing and goes straight to the epoch.
		if (date != null && !date.equals("")) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
				// Strict parsing makes a month of 13 or a day of 32 throw instead of rolling over
				// into the next month or year.
				format.setLenient(false);
				return format.parse(date);
			} catch (ParseException e) {
				Log.e(DEV, "getDate " + date + " " + e.toString());
			}
		}
		// Epoch zero, earlier than any real date, so a comparison with today treats the date as
		// past.
		return new Date(0);
	}

	/**
	 * 記錄同步連線資料，讓之後可用同一 UID 重新連線
	 */
	public static void writeBackRestoreFile() {
		// Each value is stored as text; a null UID, room ID or account is written as "" so
		// Properties never receives null.
		Properties data = new Properties();
		data.setProperty("UID", GlobalSetting.UID == null ? "" : GlobalSetting.UID);
		// The two times are numbers and are stored with String.valueOf.
		data.setProperty("UIDStartTime", String.valueOf(GlobalSetting.UIDStartTime));
		data.setProperty("UIDValidTime", String.valueOf(GlobalSetting.UIDValidTime));
		data.setProperty("meetingRoomID", GlobalSetting.meetingRoomID == null ? "" : GlobalSetting.meetingRoomID);
		data.setProperty("Account", GlobalSetting.Account == null ? "" : GlobalSetting.Account);
		File file = new File(restoreFilePath);
		// Creates the missing parent folders first, since FileOutputStream cannot create them. The
		// result of mkdirs is not checked, and a failure shows up as the IOException below.
		if (file.getParentFile() != null && !file.getParentFile().exists())
			file.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Properties.store writes a comment line with "restore", a timestamp line, and then
			// the key=value pairs.
			data.store(fos, "restore");
		} catch (IOException e) {
			Log.e(DEV, "writeBackRestoreFile " + e.toString());
		} finally {
			// Closes the stream in finally, whether the write succeeded or failed; an error while
			// closing is only logged.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(DEV, "writeBackRestoreFile close " + e.toString());
				}
			}
		}
	}
}
