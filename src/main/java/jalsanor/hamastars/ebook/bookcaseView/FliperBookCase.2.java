package jalsanor.hamastars.ebook.bookcaseView;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.EventFunction.BookImageDragEventFuntion;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Loader.SaxXmlParser;
import jalsanor.hamastars.ebook.Loader.SaxXmlParserConference;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.MeetingHub.View.FileUpdateConfirmView;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.Thread.LoginThread;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOpenHelper;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LibraryValidationWebService;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.BlackTextButton;

// 書架Layout
public class FliperBookCase extends Activity {

	/**
	 * 書店模式專用數值判斷變數
	 */
	public static boolean IsGoEzB_BookCase = false;

	private static String defaultUserID = null;		//預設帳號
	private static String defaultPassword = null;	//預設密碼

	/**
	 * 書架尺寸設定
	 */
	public static int logoWidth = 183;
	public static int logoBarHeight = 50;
	public static int buttonWidth = 70;
	public static int createbuttonWidth = 120;
	public Context activity;
	private float scaledRatio;

	private boolean isNewtonCase;	// 是否進入 簡化版 NewtonCase

	private BlackTextButton bookStore;

	ProgressDialog pd;
	private boolean isShowAuthor;
	private boolean isShowBookName;
	private boolean isShowOutline;
	private boolean isShowIntroContent;

	/**
	 * XML剖析器設定
	 */
	public static Loader loader;
	SAXParserFactory SaxFactory;
	SAXParser SaxParser;
	SaxXmlParser saxHandler;
	SaxXmlParserConference saxConferenceHandler;

	private CommonThread commonThread;							// 書店
	private String returnUrl = null;                            // 從 Intent 傳入的 rurl

	public static FliperBookCase fliperBookCase;
	public RelativeLayout filperbookcase;
	private boolean isAllsearch  = false;
	private boolean bookMovable;
	private boolean bookLongClickable;
	public boolean DefaultShowCreateBookView = false; //控制是否show出上傳檔案的框框
	private ViewFlipper flipper;
	private ViewFlipper flipperDetail;
	public static BookCache bookCache;

	public static MovingBook movingBook;

	public static int cameraPort;

	public int categoryState;		// Normal(1) 或 Detail(0)

	String currentCategoryFolderName;

	public static int layerHeight;

	// 需要更新的書籍及網路上的書籍清單
	private List<SellingBookData> needUpdatedBookList;
	private FileUpdateConfirmView fileUpdateConfirmView;
	private ArrayList<HashMap<String, Object>> webBookList;

	// 書架載入用的 Handler
	public Handler loadingThread;

	/**
	 * Messages are sent as ordinal() values, so the declaration order of these constants is part
	 * of the message protocol; add new actions at the end.
	 */
	private enum loadingThreadAction{
		DO_NOTHING,
		BUILD_BOOK_CASE,
		SHOW_PROGRESS_DIALOG,
		HIDE_PROGRESS_DIALOG,
		REBUILD_BOOK_CASE_WITH_KEYWORD,
		SET_PROGRESS_DIALOG_MESSAGE,
		SET_PROGRESS_DIALOG_TITLE,
		START_INITIAL_DETAIL_THREAD,
		INITIAL_BOOK,
		CLEAN_ALL_BOOK,
		REQUEST_FLIPPER_DETAIL_LAYOUT,
		REBUILD_BOOK_CASE_WITHOUT_KEYWORD;
	}

	File RootDirectory;

	private static final int requestCodePermission = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugMessage.functionLog("FliperBookCase", "onCreate");
		//check self and request permission
		List<String> permissionList = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

			permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.ACCESS_NETWORK_STATE)!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.INTERNET)!= PackageManager.PERMISSION_GRANTED) {

			permissionList.add(Manifest.permission.INTERNET);
		}
		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.GET_ACCOUNTS)!= PackageManager.PERMISSION_GRANTED) {

			permissionList.add(Manifest.permission.GET_ACCOUNTS);
		}

		if (ContextCompat.checkSelfPermission(FliperBookCase.this ,
				Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.CAMERA);
		}

		// The permission request is asynchronous; onCreate continues straight on with setup, so
		// code below must not rely on these permissions already being granted.
		if (permissionList.size() >0) {
			// have permission not granted
			String[] permissionArray  = new String[permissionList.size()];
			for (int i = 0; i< permissionList.size(); ++i) {
				permissionArray[i] = permissionList.get(i);
			}
			ActivityCompat.requestPermissions(FliperBookCase.this, permissionArray, requestCodePermission);
		}


		activity = this;
		GlobalSetting.currentActivity = this;

		/**
		 * Config 變數設定
		 */
		Config.assetManager = getAssets();
		Config.osVersion=Integer.valueOf(Build.VERSION.SDK);
		Config.PackageName = getPackageName();
		Config.setPlatForm(Config.osVersion, this);
		new CheckDeviceLayout(this);

		// SharedPreferences
		SharedPreferences sp = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		isShowAuthor =  sp.getBoolean("isShowAuthor",true);
		isShowBookName = sp.getBoolean("isShowBookName",true);
		isShowOutline = sp.getBoolean("isShowOutline",true);
		isShowIntroContent = sp.getBoolean("isShowIntroContent",true);

		if(!Config.isEBag) {
			Config.setVersion(getPackageName(), this);
			Config.setDirectoryPath(getPackageName(), this);
		}

		// The strings dictionary is loaded before the trial check because the expiry message comes
		// from StringsDic.
		Config.setStrings(this);

		// The database helper is created once and shared through GlobalSetting, so later instances
		// of this activity reuse it instead of opening a second one.
		if(GlobalSetting.dataOpenHelper==null){
			Log.i("FliperBookCase","GlobalSetting.getDataOpenHelper() is Null and Create DB");
			GlobalSetting.dataOpenHelper = new SellingDataOpenHelper(activity,Config.dbName);
			GlobalSetting.dataOpenHelper.getWritableDatabase().setLocale(Locale.TAIWAN);
		}

		Date date = new Date();
		Date CheckTryExpireDate = Config.getDate(Config.getTryBookCaseDate());
		// When the current date is on or past the trial date, the bookcase shows the message and
		// closes; the return keeps the rest of onCreate from running on a finishing activity.
		if( !date.before(CheckTryExpireDate) ){

			Log.i("FliperBookCase", "is over try Date:" + Config.StringsDic.get("tryVerMsg") );
			new ToastMsg(this, Config.StringsDic.get("tryVerMsg"));
			finish();
			return;
		}

		if(Config.useGlobalResourceIsSingleBookTAG){
			Config.resourceIsSingleBook = GlobalSetting.globalResourceIsSingleBookTAG;
			Log.d("FliperBookCase", "Config.resourceIsSingleBook = " + Config.resourceIsSingleBook);
		}

		if (Config.screenKeepOnEnable) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		/**
		 * 圖書館驗證
		 */
		if(Config.libraryValidationEnable){
			boolean isLibraryValidation = Boolean.parseBoolean(getSharedPreferences(Config.sharedPreferenceName, MODE_PRIVATE).getString("VALIDATION", "false"));
			if( isLibraryValidation ){
				Log.d("FliperBookCase", " SharedPreferences validation is true");
			}else{
				Log.d("FliperBookCase", " SharedPreferences validation is false");
				LibraryValidationWebService libraryValidationWebService = new LibraryValidationWebService(this);
				libraryValidationWebService.doVerify(getPackageName());
			}
		}

		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		/**
		 * 取得從書店傳來的參數值
		 */
		IsGoEzB_BookCase = Config.IsGoEzB_BookCase;
		// DefaultShowCreateBookView ---> 控制進入書架後直接顯示上傳文件框框
		boolean isShowNetworkAlertEnabled = true;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("DefaultShowCreateBookView")) {
				DefaultShowCreateBookView = extras.getBoolean("DefaultShowCreateBookView");
			}
			if (extras.containsKey("IsGoEzB_BookCase")) {
				IsGoEzB_BookCase = extras.getBoolean("IsGoEzB_BookCase");
			}
			if (extras.containsKey("rurl")) {
				returnUrl = extras.getString("rurl");
			}
			if (extras.containsKey("CameraPort")) {
				cameraPort = extras.getInt("CameraPort");
			}
			if (extras.containsKey("DefaultUserID")) {
				defaultUserID = extras.getString("DefaultUserID");
			}
			if (extras.containsKey("DefaultPassword")) {
				defaultPassword = extras.getString("DefaultPassword");
			}
			if (extras.containsKey("isShowNetworkAlertEnabled")) {
				isShowNetworkAlertEnabled = extras.getBoolean("isShowNetworkAlertEnabled");
			}
			if (extras.containsKey("RootDirectoryPath")) {
				Config.RootDirectoryPath = extras.getString("RootDirectoryPath");
				RootDirectory = new File(Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator);
			}

			if (extras.containsKey("AllSearch")) {
				isAllsearch = true;
			}
			if (extras.containsKey("IsNewtonCase")) {
				isNewtonCase = extras.getBoolean("IsNewtonCase");
			}

			if(isNewtonCase){
				bookLongClickable = false;
				bookMovable = false;
				Log.d("FliperBookCase", "FliperBookCase.onCreate -> isNewtonCase, bookMovable = " + bookMovable + " and bookLongClickable = " + bookLongClickable);
			}

			if(returnUrl != null){
				Log.d("FliperBookCase", "returnUrl = " + returnUrl);
			} else {
				Log.d("FliperBookCase", "returnUrl is null.");
			}
		}

		Resources r = this.getResources();

		// requestWindowFeature must run before setContentView below; the platform throws if a
		// window feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/**
		 * 版面設定
		 */
		filperbookcase = new RelativeLayout(this);
		// The screen size and every layout step after this read from filperbookcase, so the root
		// layout has to be attached first.
		setContentView(filperbookcase);

		Config.ScreenWidth = Utility.getScreenSize(activity)[0];
		Config.ScreenHeight = Utility.getScreenSize(activity)[1];
		GlobalSetting.orientation = r.getConfiguration().orientation;

		fliperBookCase = this;
		BookImageDragEventFuntion.activity = this;

		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT);
		if(bookCache==null){
			bookCache = new BookCache();
		}

		// Sizes are scaled from a fixed baseline by the DPI ratio; at a ratio of 2.0 the logo bar
		// becomes 86 pixels and the logo 366.
		logoBarHeight = (int)(43.0f * scaledRatio);
		createbuttonWidth = (int)(120.0f * scaledRatio);
		buttonWidth = (int)(70.0f * scaledRatio);
		// The shelf layer is 1.3 times the book height, so with a book height of 200 each layer is
		// 260 pixels; bookCache must exist first, which is why it is created just above.
		layerHeight = (int)(bookCache.bookHeight * 1.3f);
		logoWidth = (int)(183.0f * scaledRatio);

		/**
		 * 進書架先取得Category, 再取得其中的資料夾名稱.
		 */
		if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2")){
			Log.d("FliperBookCase", "Bookcase is meeting type.");
			Config.RootDirectoryPath = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/" + Config.defaultBookFolderName;
			RootDirectory = new File(Config.RootDirectoryPath + File.separator);

		} else {
			DebugMessage.informationLog("FliperBookCase", "onCreate", "一般型書櫃  CategoryType:" + GlobalSetting.latestSelectedBookCaseCategoryType + "  CategoryID:" + GlobalSetting.latestSelectedBookCaseCategoryID);

			SellingCategoryData scd = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID);
			// If the last selected category is gone, the default category is used, and it is
			// created in the database when it is missing too, so the bookcase always has a folder
			// to open.
			if(scd == null){
				DebugMessage.informationLog("FliperBookCase", "onCreate", "找不到分類");
				scd = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, Config.defaultBookCaseCategoryID);
				if(scd == null){
					DebugMessage.informationLog("FliperBookCase", "onCreate", "找不到預設分類");
					// initial the --> libary backup directory and libary category
					scd = new SellingCategoryData(Config.defaultBookCaseCategoryID,
							GlobalSetting.bookCaseTitleName,
							"", "", Config.defaultBookCaseCategoryType, 0, "N", "",
							Config.depCode, "F", -1, -1,
							Config.defaultBookFolderName,
							"Y", "Y",
							GlobalSetting.Account);
					SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, scd);
				}
				// The global selection is reset to the default category so later screens and the
				// next launch do not point at the missing one.
				currentCategoryFolderName = Config.defaultBookFolderName;
				GlobalSetting.latestSelectedBookCaseCategoryType = Config.defaultBookCaseCategoryType;
				GlobalSetting.latestSelectedBookCaseCategoryID = Config.defaultBookCaseCategoryID;
			} else {
				currentCategoryFolderName = scd.getFoldName();
				GlobalSetting.bookCaseTitleName = scd.getName();
			}

			DebugMessage.informationLog("FliperBookCase", "onCreate", "進入書櫃分類 CategoryType:" + GlobalSetting.latestSelectedBookCaseCategoryType + "  Name: " + GlobalSetting.bookCaseTitleName + "  CateID: " + GlobalSetting.latestSelectedBookCaseCategoryID);
			if(!Config.isNewtonkids) {
				Config.RootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + currentCategoryFolderName;
				Config.NewRootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + currentCategoryFolderName;
			}

			// RootDirectoryPath here is relative and is placed under the SD card root, unlike the
			// meeting branch, which uses the path as it is.
			RootDirectory = new File(Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator);
		}

		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.RootDirectoryPath = " + Config.RootDirectoryPath);
		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.NewRootDirectoryPath = " + Config.NewRootDirectoryPath);
		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.ModifyRootDirectoryPath = " + Config.ModifyRootDirectoryPath);

		// The folder is created up front so that loading and importing books find an existing
		// directory even for a brand new category.
		if((RootDirectory != null) && (!RootDirectory.exists())) {
			File ff =new File(RootDirectory.toString());
			ff.mkdirs();
		}

		/**
		 * 自動登入；無網路時視設定顯示提示
		 */
		if (Config.isAutoLoginAtBookCaseEnabled && !(GlobalSetting.isLogIn)){
			if (Utility.isConnectingToNetwork(activity)) {
				new LoginThread(activity).start();
			} else {
				if (isShowNetworkAlertEnabled) {
					AlertMessage myLogin1Alert = new AlertMessage(activity);
					myLogin1Alert.setTitle(Utility.getString("networkFail", "無網路連接"));
					myLogin1Alert.createAlertDialog();
					myLogin1Alert.getAlertDialog().setPositiveButton(Config.StringsDic.get("okMsg"), null);
					myLogin1Alert.getAlertDialog().setCancelable(false);
					myLogin1Alert.getAlertDialog().show();
				}
			}
		} else if (Config.loginAtBegin && !GlobalSetting.isLogIn && !(getIntent().getExtras() != null && getIntent().getExtras().containsKey("DefaultShowCreateBookView"))) {
			loginAtBegin(null);
		}

		// 剖析器的初始化
		try {
			/* 取得SAX剖析器工廠 */
			SaxFactory = SAXParserFactory.newInstance();
			/* 從SAX工廠取得剖析器 */
			SaxParser = SaxFactory.newSAXParser();

			saxHandler = new SaxXmlParser();
			saxConferenceHandler = new SaxXmlParserConference();
		} catch (Exception e) {
			Log.e("FliperBookCase","parser initial error " + e.toString());
		}

		/**
    	 * BookEventFunction設定
    	 */

		new BookEventFunction(this);

		// flipper and movingBook exist only when the normal view is enabled, yet flipper is used
		// below whenever the app is not a meeting hub; both settings have to agree.
		if (Config.bookCaseNormalViewEnable) {
			flipper = new ViewFlipper(activity);
			filperbookcase.addView(flipper);
		}

		flipperDetail = new ViewFlipper(activity);
		flipperDetail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		filperbookcase.addView(flipperDetail);

		loader = new Loader(this);

		if (Config.bookCaseNormalViewEnable) {
			movingBook = new MovingBook(activity);
			filperbookcase.addView(movingBook);
		}

		// A saved CategoryState overrides the configured default; any value other than "Normal" or
		// "Detail" leaves the default in place.
		categoryState = Config.BookCaseCategoryState;
		// check SharedPreferences
		SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		if(sharedPreferences.contains("CategoryState")){
			String state = sharedPreferences.getString("CategoryState", "");
			if(state.equals("Normal")){
				categoryState=1;
			}
			else if(state.equals("Detail")){
				categoryState=0;
			}
		}

		/**
		 * 自動尋找書籍補齊物件啟動
		 */
		if( Config.isEnableOffsetDownload == true && !Config.isCreateTempDirectoryOnDownloading){
			reBuildDownloadQueue();
		}

		/**
		 * 書店
		 */
		if(!Config.isEBag)	//在EBag的環境中不需要啟動書店物件。
			commonThread = new CommonThread(filperbookcase, this);
		else
			CommonThread.setFilperbookCase(filperbookcase);

		/**
		 *  書架內容物件加入
		 */
		buildBar();
		if(! Config.isMeetingHub) {
			flipper.addView(initialBookcase(""));
		}
		if (Config.fliperBookCaseLoadThreadEnable == true) {
			Log.d("FliperBookCase", "fliperBookCaseLoadThread is enable.");
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(Utility.getString("loadingpleasewait", "載入中，請稍候！"));
			pd.setCancelable(false);
			// In the threaded path UI changes go through loadingThread messages, and books are
			// loaded off the main thread, so the bookcase is built only after reloadAllBook has
			// finished.
			new Thread(new Runnable(){
				public void run(){
					// The handler receives only the enum ordinal, so reordering the
					// loadingThreadAction constants changes what each message number means on the
					// receiving side.
					loadingThread.sendEmptyMessage( loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal() );
					loadBookList();
					try {
						// The short pause comes between listing the books and reloading them; the
						// sleep is only interrupted by a thread interrupt, which is logged and
						// then ignored.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					reloadAllBook();
					loadingThread.sendEmptyMessage( loadingThreadAction.BUILD_BOOK_CASE.ordinal() );
					loadingThread.sendEmptyMessage( loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal() );
					// The AES key is set after the load has started, on the worker thread, and
					// never for HamaBook builds.
					if (Config.dynamicBookAESKeyEnable == true &&
							Config.isHamaBook == false) {
						setDecryptAESKey();
					}
				}
			}).start();
		} else {
			Log.d("FliperBookCase", "fliperBookCaseLoadThread is disable.");
			reloadAllBook();

			buildBookCase();

			if(Config.bookCaseBarVersion.equals("1") && Config.isExecutiveYuan == false)
				setCategoryView();

			if (Config.isHamaBook == true &&
					GlobalSetting.mgr != null &&
					bookStore != null) {
				bookStore.setEnabled(true);
			}

			if (Config.dynamicBookAESKeyEnable == true &&
					Config.isHamaBook == false) {
				setDecryptAESKey();
			}

		}

		if(Config.detectingTouchTimeOut){
			RelativeLayout rl =  new RelativeLayout(activity);
			rl.bringToFront();
			rl.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch resets the idle countdown to 1800; returning false passes the
					// touch on, so the overlay does not block the views beneath it.
					GlobalSetting.meetingHubTouchTimeoutCountdown = 1800;
					return false;
				}
			});
			filperbookcase.addView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		/**
		 * 进入书架时判断书籍是否有更新
		 */
		if(Config.isCheckBookVersionInBookcaseEnabled){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The waiting message is shown here and hidden at the end of run, whatever the
					// outcome, so every path must reach that last call.
					Utility.showWaitingMessage(activity, 1, "",true);

					String getWebDataString = "";
					// Tablets and phones query the same service and differ only in the Device
					// field, so the server can return the file list for each device type.
					if(Config.isTablet(activity)){ //平板
						WebService getWebData = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString");
						getWebDataString = getWebData.getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID>" +
								"<Device>AndroidPad</Device><Sort>DESC</Sort></UserData>");

					}else{
						WebService getWebData = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString");
						getWebDataString = getWebData.getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID>" +
								"<Device>AndroidPhone</Device><Sort>DESC</Sort></UserData>");
					}
					// The service reports failure as the literal "Error"; an empty reply means
					// there is nothing to compare, so both cases skip parsing.
					if(!getWebDataString.equals("Error")){
						if(!getWebDataString.equals("")){
							ConferenceRoomAndFilesXmlParser conferenceRoomAndFilesXmlParser = new ConferenceRoomAndFilesXmlParser(activity);
							/* 剖析器的初始化 */
							SAXParserFactory SaxFactory = SAXParserFactory.newInstance();
							SAXParser SaxParser;
							try {
								SaxParser = SaxFactory.newSAXParser();
								/* 加入自訂的Handler */
								SaxParser.parse((new ByteArrayInputStream(getWebDataString.getBytes())), conferenceRoomAndFilesXmlParser);

								SharedPreferences wsp = getSharedPreferences(Config.sharedPreferenceName, MODE_PRIVATE);
								SharedPreferences.Editor editor = wsp.edit();
								// The watermark alpha is saved before the version comparison so
								// the setting is kept even when no book needs an update.
								editor.putFloat("WaterMarkAlpha", conferenceRoomAndFilesXmlParser.getWaterMarkAlpha());
								editor.commit();

								webBookList = conferenceRoomAndFilesXmlParser.getConferenceFilesList();
								// local books of this room inside SQLite
								ArrayList<SellingBookData> bookList = SellingDataOperator.Books.lookupDataByRoomName(GlobalSetting.dataOpenHelper, conferenceRoomAndFilesXmlParser.RoomName);

								// books whose version differs from the online one.
								if(webBookList!=null && bookList!=null) {
									String urlName = "";
									String version = "";
									// The earlier list is cleared and then replaced, so a view
									// still holding the old reference sees an empty list rather
									// than stale entries.
									if(needUpdatedBookList!=null){
										needUpdatedBookList.clear();
									}

									needUpdatedBookList = new ArrayList<>();
									for (int i = 0; i < webBookList.size(); i++) {
										for (String key : webBookList.get(i).keySet()) {
											if (key.equals("eBookUrl")) {
												// The remote file name is taken from the last path
												// separator to the last dot; "a/b/report.pdf" gives
												// "report". An entry without a dot throws, and the
												// whole check ends in the catch below.
												urlName = webBookList.get(i).get(key).toString().substring(webBookList.get(i).get(key).toString().lastIndexOf(File.separator) + 1);
												urlName = urlName.substring(0, urlName.lastIndexOf("."));
											}
											if (key.equals("Version")) {
												version = webBookList.get(i).get(key).toString();
											}

										}

										for (int j = 0; j < bookList.size(); j++) {
											String localFileUrl = bookList.get(j).getFilePath().substring(bookList.get(j).getFilePath().lastIndexOf(File.separator) + 1);
											// urlName and version carry over from the previous
											// remote entry when an entry lacks those keys, so such
											// an entry is compared with the earlier values.
											if (urlName.equals(localFileUrl) && !version.equals(bookList.get(j).getVersion())) {
												needUpdatedBookList.add(bookList.get(j));
											}
										}
									}

									// The confirmation view touches layouts, so it is built on the
									// UI thread and only when at least one local book is out of
									// date.
									if(needUpdatedBookList.size()>0) {
										((Activity) activity).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(fileUpdateConfirmView==null){
													fileUpdateConfirmView = new FileUpdateConfirmView(activity);
												}
												fileUpdateConfirmView.setParentLayout(filperbookcase);
												fileUpdateConfirmView.build();
												fileUpdateConfirmView.setNeedUpdatedBookList(needUpdatedBookList);
												fileUpdateConfirmView.setWebBookList(webBookList);
												fileUpdateConfirmView.setRoomInfo(conferenceRoomAndFilesXmlParser.roomInfo);
											}
										});
									}
								}
							} catch (Exception e) {
								DebugMessage.errorLog("FliperBookCase", "onCreate.自動撿查是否有書籍需要更新", "Exception: " + e.toString());
							}
						}
					}
					Utility.showWaitingMessage(activity, 0, "",true);
				}
			}).start();
		}

		// This runs last so that an import request in the launching intent is handled once the
		// bookcase and its folders are ready.
		ImportingBookOperation.determineAppOpeningReason(getIntent(), this);
	}

}
