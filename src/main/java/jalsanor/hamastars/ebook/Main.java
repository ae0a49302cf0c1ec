package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.IndexXmlPaser;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Loader.UserCreateObjectXmlParser;
import jalsanor.hamastars.ebook.Loader.booksetting.BookSettingController;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.Record.RecordOperation;
import jalsanor.hamastars.ebook.SubTitle.SubtitleView;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.socket.EBookBroadcastReceiver;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.ExitConfirmView;
import jalsanor.hamastars.ebook.view.GuideView;
import jalsanor.hamastars.ebook.view.TimeoutDialogView;
import jalsanor.hamastars.ebook.view.TimerView;

/**
 * 閱讀器：開啟 Config.getTargetDirectoryPath() 的書本並顯示頁面與工具列。
 *
 * The book to open is handed over through Config (its folder), optionally with the int extra
 * "bookID" (the Books row of the book) and the String extra "rurl" (an address to open when the
 * reader is left). The extra "command" = "reloadNote" is sent after notes were imported from
 * outside; the reader then opens the book again so that the imported notes are read.
 *
 * The reader parses the book index (index.dat, IndexXmlPaser), builds the Controller with the
 * pages, the toolbar and the panels of the reading screen (InitialLayoutView), shows the first
 * page and starts what belongs to it. The Controller and the page views reach the reader through
 * the static members below.
 */
public class Main extends Activity {
	private static final String DEV = "Main";

	/** 開啟中的閱讀器 */
	public static Main main = null;
	/** 控制類別 */
	public static Controller controller = null;
	/** 閱讀畫面的根版面 */
	public static RelativeLayout mainLayout = null;
	/** 書本的捲動範圍 (放大的書本可在其中移動) */
	public static BookScrollView ScrollView = null;
	/** 頁面的設計大小 */
	public static int motherBoardWidth = 0;
	public static int motherBoardHeight = 0;
	/**
	 * The decoder of the old index reading (Config.useSAXPaser false). This edition reads the
	 * index with IndexXmlPaser only, so it stays null.
	 */
	public static BookXmlDecoder bookXmlDecoder = null;
	/** 書本資源的讀取 */
	public static Loader loader = null;
	/** 書籤、隱藏頁、最後閱讀頁 */
	public static BookSettingController bookSettingController = null;
	/** 書本在資料庫 (Books) 的資料 */
	public static SellingBookData bookData = null;
	/** 使用中的筆記 */
	public static String currentNoteID = null;
	/** 翻頁開關 */
	public static boolean TurnPageEnable = true;
	/** 開書時間 (閱讀次數記錄) */
	public static long startBookTime = 0;
	/** 書本有字幕 */
	public static boolean hasSubtitle = false;
	/** 有書本 (或 PDF) 開啟中，避免重複開書 */
	public static boolean isOpening = false;
	public static HyperLinkObject hyperLinkObjectWithYoutbePlayer = null;
	public static EditText editTextInHyperLinkObjectForURL = null;
	/** YouTube 播放器的位置 */
	public static FrameLayout youtubePlayerFragmentContainer = null;

	/** 班級進度 (書籤)：頁 -> classDate, className, classColor */
	public HashMap<Integer, HashMap<String, String>> classProgress = null;
	/** 書本索引 */
	public IndexXmlPaser indexXmlPaser = null;
	public GuideView guideView = null;
	public Activity activity = null;
	public TimerView countingDownView = null;

	private String returnUrl = null;
	private boolean bookClosed = false;
	/** The idle seconds before the reader closes (Config.detectingTouchTimeOut); a touch starts them again. */
	private static final int TIMEOUT_SECONDS = GlobalSetting.timerCount;

	/** request codes of the pictures and videos the reader asks other screens for */
	private static final int REQUEST_IMPORT_PICTURE = 2;
	/**
	 * Each code must be unique, since onActivityResult dispatches on the code alone.
	 */
	private static final int REQUEST_TAKE_VIDEO = 198;
	private static final int REQUEST_TAKE_PICTURE = 199;
	private static final int REQUEST_PICK_PICTURE = 200;
	private static final int REQUEST_PICK_ROTATION = 201;
	private static final int REQUEST_PICK_PICTURE_SCROLL = 202;
	private static final int REQUEST_PICK_VIDEO = 203;
	private static final int REQUEST_PICK_SLIDESHOW = 204;
	private static final int REQUEST_PICK_ERASING_PICTURE = 206;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugMessage.functionLog(DEV, "onCreate");

		//hiding title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//hiding status bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A reader that is still open (notes were imported while it was in the background) is
		// closed first: this one opens the book again with the new notes.
		if (main != null && main != this && !main.bookClosed) {
			// Closing first saves the old reader's last page and sets its bookClosed, so its later
			// onDestroy does nothing.
			main.closeBook();
			main.finish();
		}

		main = this;
		activity = this;
		GlobalSetting.currentActivity = this;
		// Stays true until closeBook.
		isOpening = true;
		TurnPageEnable = true;
		hasSubtitle = false;
		startBookTime = System.currentTimeMillis();
		readIntent(getIntent());

		// The screen size is set before the layout, because getPlayModeForScreen and the views
		// read it.
		Config.ScreenWidth = Utility.getScreenSize(this)[0];
		Config.ScreenHeight = Utility.getScreenSize(this)[1];

		mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(mainLayout);

		// closeBook copes with a book that opened only partly (no controller, or a controller
		// without pages).
		if (!openBook()) {
			new ToastMsg(this, Utility.getString("bookOpenFailed", "無法開啟書本"));
			closeBook();
			finish();
		}
	}

	private void readIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only "rurl" is read here. "bookID" is read from getIntent() in findBookData.
		if (bundle != null && bundle.containsKey("rurl"))
			returnUrl = bundle.getString("rurl");
	}

	/**
	 * Reads the book and builds the reading screen. False when the book cannot be read.
	 */
	private boolean openBook() {
		String bookPath = Config.getTargetDirectoryPath();
		Log.d(DEV, "openBook " + bookPath);
		if (bookPath == null || bookPath.equals(""))
			return false;

		// findBookData needs the database, so it is opened here when nothing opened it yet.
		if (GlobalSetting.dataOpenHelper == null)
			Utility.initSQLite(this, false, Config.dbName);

		//=== 書本索引 ===//
		loader = new Loader(this);
		// An index without pages counts as a book that cannot be read.
		indexXmlPaser = parseIndex(bookPath);
		if (indexXmlPaser == null || indexXmlPaser.getProcedureSliceList().isEmpty())
			return false;
		List<GeneralProcedureSlice> procedureSliceList = indexXmlPaser.getProcedureSliceList();
		motherBoardWidth = indexXmlPaser.getMotherBoardWidth();
		motherBoardHeight = indexXmlPaser.getMotherBoardHeight();

		bookSettingController = new BookSettingController(this);
		bookSettingController.loadXML(procedureSliceList.size());

		// A book is an edited book when the file named by Config.isEditBook exists in its folder.
		GlobalSetting.isEditBook = new File(bookPath + File.separator + Config.isEditBook).exists();
		if (GlobalSetting.isEditBook) {
			// the editor sends the book's data with the book it uploads (Controller.startExportBook)
			GlobalSetting.newBookName = getBookValue(indexXmlPaser.getBookDictionary(), "BookName");
			GlobalSetting.newBookAuthor = getBookValue(indexXmlPaser.getBookDictionary(), "Author");
			GlobalSetting.newBookPurpose = getBookValue(indexXmlPaser.getBookDictionary(), "Purpose");
			GlobalSetting.newBookIntroduction = getBookValue(indexXmlPaser.getBookDictionary(), "Introduction");
		}
		// These are static or kept per reader, so the previous book's class progress and note must
		// not carry over.
		classProgress = null;
		currentNoteID = null;
		// bookData is static and is reused only when it belongs to this folder.
		bookData = findBookData(bookPath);
		// A book without a net id is recorded with "".
		LogRecord.bookID = (bookData.getBookNetID() == null) ? "" : bookData.getBookNetID();

		//=== 控制類別 ===//
		controller = new Controller(this, returnUrl);
		controller.setMainLayout(mainLayout);
		controller.playState = GlobalSetting.PlayState.stop;
		controller.hasTextPositionDictionary = hasTextLocation(bookPath);
		controller.watermarkImageHashMap = indexXmlPaser.getWatermarkImageHashMap();
		setWatermark(indexXmlPaser.getBookDictionary());
		controller.affectTable = new AffectTable(procedureSliceList);
		controller.setProcedureSliceList(procedureSliceList);

		ScrollView = new BookScrollView(this);
		// The book container must be the only child of BookScrollView, which measures its scroll
		// range from getChildAt(0).
		ScrollView.addView(controller.motherBoardContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mainLayout.addView(ScrollView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		if (Config.showPageTurnEffect) {
			controller.pageTurnEffrect = new PageTurnEffrect(this);
			// Added after the scroll view, so the page turn effect draws above the pages.
			mainLayout.addView(controller.pageTurnEffrect, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		youtubePlayerFragmentContainer = new FrameLayout(this);
		youtubePlayerFragmentContainer.setVisibility(View.GONE);
		mainLayout.addView(youtubePlayerFragmentContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		//=== 工具列 ===//
		// The buttons of the last reader belonged to its activity; this book builds its own.
		GlobalSetting.toolBarButtonArrays = null;
		controller.toolBarController.resetToolBar();

		// The countdown starts full when the book opens.
		if (Config.detectingTouchTimeOut)
			GlobalSetting.timerCount = TIMEOUT_SECONDS;
		InitialLayoutView.getSelf().initialLayout();
		initialOptionalViews();

		controller.initialWhiteBoardEventFunction();
		controller.initialMultiDrawingBoard();

		//=== 筆記與第一頁 ===//
		controller.loadUserCreateObject();

		// The start page is set before InitialChangeMode lays the pages out.
		controller.CurrentSlice = getStartPage(procedureSliceList.size());
		controller.InitialChangeMode(getPlayModeForScreen());
		controller.imageSection = Utility.getImageSectionFromPage(controller.CurrentSlice);
		loadBackgroundMusic(indexXmlPaser.getBookDictionary());
		// InitialChangeMode lays the pages out but does not run the page start (PDF layer,
		// media, buttons); a page turn does, so the first page gets it here.
		controller.onPageIndexChangeStart();

		controller.startAutoSave();
		if (Config.detectingTouchTimeOut)
			controller.initialTimeoutTimer();
		startScreenSync();
		return true;
	}

	/**
	 * The book index is index.dat in the book folder. A bundled single book keeps it in the assets;
	 * the books of the vendor cipher give it as index.xml through the cipher.
	 */
	private IndexXmlPaser parseIndex(String bookPath) {
		// Only the SAX path exists here, so bookXmlDecoder stays null.
		if (!Config.useSAXPaser) {
			Log.e(DEV, "the index is read with IndexXmlPaser only (Config.useSAXPaser)");
			return null;
		}
		InputStream in = null;
		try {
			File indexFile = new File(bookPath + File.separator + "index.dat");
			// With the vendor cipher, its index.xml is used even when an index.dat is on the
			// storage.
			if (Config.isLeadconnCipher && Config.lcde != null) {
				in = Config.lcde.get_path_content_inputstream(bookPath + File.separator + "index.xml");
			} else if (indexFile.isFile()) {
				in = new FileInputStream(indexFile);
			} else if (Config.resourceIsSingleBook && Config.assetManager != null) {
				// The assets are tried as index.dat first, then as index.xml. When neither exists,
				// the IOException ends in the outer catch.
				try {
					in = Config.assetManager.open(Config.singleBookRootPath + "index.dat");
				} catch (IOException e) {
					in = Config.assetManager.open(Config.singleBookRootPath + "index.xml");
				}
			}
			if (in == null) {
				Log.e(DEV, "no index in " + bookPath);
				return null;
			}
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			IndexXmlPaser handler = new IndexXmlPaser(this);
			parser.parse(in, handler);
			return handler;
		} catch (Exception e) {
			Log.e(DEV, "parseIndex " + e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The Books row of the book: the one the opener chose, else the row with the "bookID" extra,
	 * else the row of the book folder. A book that has none (a bundled single book, a book copied
	 * in by hand) gets a row now, because its notes are filed under its book id.
	 */
	private SellingBookData findBookData(String bookPath) {
		// The row the opener chose is used only when its folder is this book's.
		if (bookData != null && bookPath.equals(bookData.getFilePath()))
			return bookData;

		// -1 means the extra was not given.
		int bookID = getIntent().getIntExtra("bookID", -1);
		if (bookID != -1) {
			SellingBookData sameID = null;
			// A row with the same id and the same folder wins. Otherwise the first row with the id
			// is used.
			for (SellingBookData data : SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper)) {
				if (data.getBookID() != bookID)
					continue;
				if (bookPath.equals(data.getFilePath()))
					return data;
				if (sameID == null)
					sameID = data;
			}
			if (sameID != null)
				return sameID;
		}

		SellingBookData data = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, bookPath);
		if (data != null)
			return data;

		HashMap<String, Object> book = indexXmlPaser.getBookDictionary();
		String bookName = getBookValue(book, "BookName");
		// With no BookName, the folder name is used: "/sdcard/books/Sample" gives "Sample".
		if (bookName.equals(""))
			bookName = bookPath.substring(bookPath.lastIndexOf(File.separator) + 1);
		// A fixed locale keeps the date in this form whatever the device language is.
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date());
		// The new id is the current time in milliseconds modulo 100000, so it lies between 0 and
		// 99999.
		data = new SellingBookData((int) (System.currentTimeMillis() % 100000), null,
				Config.defaultBookCaseCategoryID, Config.defaultBookCaseCategoryType,
				bookName, null, now, 0, getBookValue(book, "Author"),
				getBookValue(book, "Purpose"), getBookValue(book, "Introduction"),
				bookPath, "0", GlobalSetting.Account, null, null, false, "Y", "N", "", "", "");
		SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, data);
		Log.d(DEV, "new book row " + data.getBookID() + " for " + bookPath);
		return data;
	}

	private String getBookValue(HashMap<String, Object> book, String key) {
		Object value = (book == null) ? null : book.get(key);
		return (value == null) ? "" : value.toString();
	}

	/**
	 * The full-text search needs the text positions of the book (textlocation.dat).
	 */
	private boolean hasTextLocation(String bookPath) {
		// For these books only the cipher reader counts. No textlocation.dat is looked for.
		if (Config.isNewtonkids)
			return Config.lcde != null;
		return new File(bookPath + File.separator + "textlocation.dat").isFile();
	}

	/**
	 * Watermark settings of the book: attributes of the index's Book element named like the
	 * Controller fields (WatermarkType, WatermarkStr, WatermarkHorizontalAlignment,
	 * WatermarkVerticalAlignment, CenterWatermarkStr). Those the book leaves out keep their
	 * defaults.
	 */
	private void setWatermark(HashMap<String, Object> book) {
		if (book == null)
			return;
		if (book.get("WatermarkType") != null)
			controller.WatermarkType = book.get("WatermarkType").toString();
		if (book.get("WatermarkStr") != null)
			controller.WatermarkStr = book.get("WatermarkStr").toString();
		if (book.get("WatermarkHorizontalAlignment") != null)
			controller.WatermarkHorizontalAlignment = book.get("WatermarkHorizontalAlignment").toString();
		if (book.get("WatermarkVerticalAlignment") != null)
			controller.WatermarkVerticalAlignment = book.get("WatermarkVerticalAlignment").toString();
		if (book.get("CenterWatermarkStr") != null)
			controller.CenterWatermarkStr = book.get("CenterWatermarkStr").toString();
	}

	/**
	 * Views the reader needs only for some books: the operation record (with its button), the
	 * subtitles (a book with a subtitle dictionary) and the timeout countdown.
	 */
	private void initialOptionalViews() {
		// The operation record exists only when the toolbar has its button.
		if (controller.buttonController.operationRecordButton != null)
			controller.recordOperation = new RecordOperation(this);

		SubtitleView subtitleView = new SubtitleView(this);
		// The subtitle view is added only when it has subtitles. hasSubtitle stays false
		// otherwise.
		if (subtitleView.getSubtitleDictionary() != null && subtitleView.getSubtitleDictionary().size() > 0) {
			hasSubtitle = true;
			controller.subtitleView = subtitleView;
			subtitleView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			subtitleView.setSize();
			mainLayout.addView(subtitleView);
		}

		if (Config.detectingTouchTimeOut) {
			controller.timeoutDialogView = new TimeoutDialogView(this);
			controller.timeoutDialogView.setVisibility(View.GONE);
			mainLayout.addView(controller.timeoutDialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The page the book was left on; the first page when the book still needs its patch for it.
	 * In a practice of the favourite questions, the first page of the practice unless the page left
	 * on is in it.
	 */
	private int getStartPage(int sliceCount) {
		int page = bookSettingController.getLastReadingPage();
		// A saved page outside the book, for example page 40 of a book that now has 30, starts at
		// the first page.
		if (page < 0 || page >= sliceCount)
			page = 0;
		// The first three pages (0 to 2) can be read without the patch.
		if (page > 2 && indexXmlPaser.isPatch && !controller.hasPatch)
			page = 0;
		// Outside the practice, the search starts from the first page.
		if (!RandomQuestionMain.isPractised(page))
			page = 0;
		// This moves to the first practised page. When no page is practised, it stops at the last
		// page.
		while (page < sliceCount - 1 && !RandomQuestionMain.isPractised(page))
			page++;
		return page;
	}

	/**
	 * A book made for two-page spreads shows them on a landscape screen and single pages on a
	 * portrait one.
	 */
	private PlayMode getPlayModeForScreen() {
		// A square screen counts as landscape.
		boolean portrait = Config.ScreenWidth < Config.ScreenHeight;
		if (Config.initialPlayMode == PlayMode.doublePage)
			return portrait ? PlayMode.singlePage : PlayMode.doublePage;
		if (Config.initialPlayMode == PlayMode.doublePageExam)
			return portrait ? PlayMode.exam : PlayMode.doublePageExam;
		return Config.initialPlayMode;
	}

	/**
	 * The book's background music (attribute BackgroundMusicFileName of the Book element), looped.
	 * It plays while the book plays, on the pages that ask for it (PlayBackgroundMusic,
	 * BackgroundMusicVolume).
	 */
	private void loadBackgroundMusic(HashMap<String, Object> book) {
		String musicFileName = getBookValue(book, "BackgroundMusicFileName");
		if (musicFileName.equals(""))
			return;
		if (controller.backgroundMusicController.loadSound(musicFileName)) {
			try {
				// Looping is set before prepare. When loadSound fails, nothing here runs.
				controller.backgroundMusicController.SoundPlayer.setLooping(true);
				controller.backgroundMusicController.SoundPlayer.prepare();
			} catch (Exception e) {
				Log.e(DEV, "loadBackgroundMusic " + e.toString());
			}
		}
	}

	/**
	 * Classroom screen sync: the messages of the sync service reach the reader through its
	 * receiver; a receiving device asks for the state of the sending one, a sending device sends
	 * its screen.
	 */
	private void startScreenSync() {
		if (!Config.screenSynchronousEnable)
			return;

		controller.myBroadcastReceiver = new EBookBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter(Config.PackageName + "MAIN_RECEIVER");
		// RECEIVER_NOT_EXPORTED exists from API 33. It keeps broadcasts from other apps away from
		// the receiver.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(controller.myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(controller.myBroadcastReceiver, filter);

		if (GlobalSetting.screenSynState != GlobalSetting.ScreenSynState.screenSynStateNone)
			controller.checkNetwork();
		if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver)
			controller.requestAllBookInfo();
		else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender && Config.screenSynScreenShotEnable)
			controller.startScreenShot();
	}

	//region == Activity ==

	@Override
	public void onResume() {
		super.onResume();
		// After the global values were reset, the app restarts instead of reading on with them.
		if (GlobalSetting.valueHasBeenReseted) {
			Utility.restartApp(Main.this);
			return;
		}
		GlobalSetting.currentActivity = Main.this;
		GlobalSetting.isInOutterAPP = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set while paused, so other parts know the reader is not in front.
		GlobalSetting.isInOutterAPP = true;
	}

	@Override
	public void onDestroy() {
		// closeBook runs only once, so this does nothing after exit or reloadNote.
		closeBook();
		super.onDestroy();
	}

	/**
	 * Notes imported from outside while the reader stays open: the book is opened again so that
	 * they are read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes recreate start from the new extras, for example another bookID.
		setIntent(intent);
		if ("reloadNote".equals(intent.getStringExtra("command"))) {
			// Closing first saves the page. The onDestroy that recreate triggers then finds the
			// book closed.
			closeBook();
			recreate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes after closing, or before the pages exist, are ignored.
		if (bookClosed || controller == null || controller.motherBoardContainer == null)
			return;

		Config.ScreenWidth = Utility.getScreenSize(this)[0];
		Config.ScreenHeight = Utility.getScreenSize(this)[1];

		PlayMode mode = getPlayModeForScreen();
		// An exam stays an exam: single page becomes exam and double page becomes doublePageExam.
		if (controller.playMode == PlayMode.exam || controller.playMode == PlayMode.doublePageExam) {
			if (mode == PlayMode.singlePage)
				mode = PlayMode.exam;
			else if (mode == PlayMode.doublePage)
				mode = PlayMode.doublePageExam;
		}
		// The pages are laid out again, and the page start runs, only when the mode changes.
		boolean needInitPage = (mode != controller.playMode);

		controller.toolBarController.resetToolBar();
		controller.updateByConfigurationChanged(mode, needInitPage);
		if (needInitPage) {
			controller.imageSection = Utility.getImageSectionFromPage(controller.CurrentSlice);
			controller.onPageIndexChangeStart();
		}
		OnDeviceRotateEventFunction.onDeviceRotateEventFunction();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the exit dialog, then the gallery, and only after that leaves the
			// book.
			if (controller != null && controller.exitConfirmView != null && controller.exitConfirmView.getVisibility() == View.VISIBLE) {
				controller.exitConfirmView.hide();
				return true;
			}
			if (controller != null && controller.galleryContainer != null && controller.galleryContainer.getVisibility() == View.VISIBLE) {
				controller.galleryContainer.hide();
				return true;
			}
			pressBackKey();
			// Back is always consumed, so only pressBackKey ends the reader.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every touch starts the idle countdown again.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (Config.detectingTouchTimeOut && !bookClosed) {
			GlobalSetting.timerCount = TIMEOUT_SECONDS;
			if (controller != null && controller.timeoutDialogView != null && controller.timeoutDialogView.getVisibility() == View.VISIBLE)
				controller.timeoutDialogView.setVisibility(View.GONE);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(DEV, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		// Results that arrive after the book closed are dropped.
		if (bookClosed || controller == null || controller.motherBoardContainer == null)
			return;

		// The target path comes from the controller, which keeps it for the request.
		final String targetPath = controller.externalPicturePath;
		if (resultCode != RESULT_OK) {
			// A camera that was cancelled may leave the reserved file behind, empty.
			if (targetPath != null && (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_TAKE_VIDEO)) {
				File reserved = new File(targetPath);
				// Only an empty file is removed. A camera that wrote something before cancelling
				// keeps its file.
				if (reserved.exists() && reserved.length() == 0)
					reserved.delete();
			}
			return;
		}

		switch (requestCode) {
		case REQUEST_TAKE_PICTURE:
			// The camera wrote the photo to the reserved file.
			if (targetPath != null && new File(targetPath).length() > 0)
				controller.addExternalPicture(targetPath);
			break;
		case REQUEST_TAKE_VIDEO:
		case REQUEST_PICK_VIDEO:
			// An app that returns an address is copied to the target. One that wrote straight into
			// the reserved file returns no data, and that file is used when it is not empty.
			if (data != null && data.getData() != null) {
				copyResults(Arrays.asList(data.getData()), new String[] { targetPath }, new Runnable() {
					@Override
					public void run() {
						controller.addExternalVideo(null, targetPath);
					}
				});
			} else if (targetPath != null && new File(targetPath).length() > 0) {
				controller.addExternalVideo(null, targetPath);
			}
			break;
		case REQUEST_IMPORT_PICTURE:
		case REQUEST_PICK_PICTURE:
			if (data != null && data.getData() != null) {
				copyResults(Arrays.asList(data.getData()), new String[] { targetPath }, new Runnable() {
					@Override
					public void run() {
						controller.addExternalPicture(targetPath);
					}
				});
			}
			break;
		case REQUEST_PICK_ERASING_PICTURE:
			if (data != null && data.getData() != null) {
				copyResults(Arrays.asList(data.getData()), new String[] { targetPath }, new Runnable() {
					@Override
					public void run() {
						GeneralProcedureSlice slice = getTargetProcedureSlice();
						if (slice != null && slice.motherboard != null)
							slice.motherboard.addErasingPicture(targetPath);
					}
				});
			}
			break;
		case REQUEST_PICK_ROTATION:
		case REQUEST_PICK_PICTURE_SCROLL:
		case REQUEST_PICK_SLIDESHOW:
			addPickedPictures(requestCode, data);
			break;
		}
	}

	/**
	 * The pictures of a multiple pick become one rotation, picture scroll or slideshow object on
	 * the page that asked for them. The objects copy the pictures into the book themselves, so the
	 * picks are first put into the reader's cache folder.
	 */
	private void addPickedPictures(final int requestCode, Intent data) {
		List<Uri> uris = new ArrayList<Uri>();
		if (data != null) {
			ClipData clipData = data.getClipData();
			if (clipData != null) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					if (clipData.getItemAt(i).getUri() != null)
						uris.add(clipData.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
		}
		if (uris.isEmpty())
			return;

		File pickFolder = getPickFolder();
		// Random names keep picks from overwriting each other. The folder is removed in closeBook.
		final String[] paths = new String[uris.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = new File(pickFolder, UUID.randomUUID().toString() + ".dat").getAbsolutePath();

		copyResults(uris, paths, new Runnable() {
			@Override
			public void run() {
				ImageSection imageSection = getTargetImageSection();
				if (imageSection == null)
					return;
				if (requestCode == REQUEST_PICK_ROTATION)
					imageSection.addRotationObject(paths, new HashMap<String, Object>());
				else if (requestCode == REQUEST_PICK_PICTURE_SCROLL) {
					// the plain picture scroll: the pictures side by side in one strip, neither
					// paging nor looping (ImageSection reads these three keys)
					HashMap<String, Object> attribute = new HashMap<String, Object>();
					attribute.put("Orientation", "horizontal");
					attribute.put("Paging", "false");
					attribute.put("Looping", "false");
					imageSection.addPictureScrollObject(paths, attribute);
				}
				else
					imageSection.addSlideShowObject(paths, new HashMap<String, Object>());
			}
		});
	}

	/**
	 * The page objects are added to: the one set for the insert, else the current page.
	 */
	private GeneralProcedureSlice getTargetProcedureSlice() {
		// The page set for the insert is used only while it has a motherboard.
		if (GlobalSetting.currentProcedureSlice != null && GlobalSetting.currentProcedureSlice.motherboard != null)
			return GlobalSetting.currentProcedureSlice;
		return controller.currentProcedureSlice();
	}

	private ImageSection getTargetImageSection() {
		GeneralProcedureSlice slice = getTargetProcedureSlice();
		if (slice != null && slice.motherboard != null && slice.motherboard.section instanceof ImageSection)
			return (ImageSection) slice.motherboard.section;
		return Utility.getImageSectionFromPage(controller.CurrentSlice);
	}

	private File getPickFolder() {
		File folder = new File(getCacheDir(), "pick");
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}

	/**
	 * Copies what another screen returned (content or file addresses) to the given paths off the
	 * UI thread, then runs whenCopied on the UI thread. Nothing runs when a copy fails.
	 */
	private void copyResults(final List<Uri> uris, final String[] targetPaths, final Runnable whenCopied) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < uris.size(); i++) {
					// The first failure stops the copy. Files copied before it stay, and
					// whenCopied never runs.
					if (targetPaths[i] == null || !copyUri(uris.get(i), targetPaths[i])) {
						Log.e(DEV, "copyResults failed: " + uris.get(i));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ToastMsg(Main.this, Utility.getString("fileCopyFailed", "檔案讀取失敗"));
							}
						});
						return;
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The book may have closed while the files were copied.
						if (!bookClosed && controller != null && controller.motherBoardContainer != null)
							whenCopied.run();
					}
				});
			}
		}).start();
	}

	private boolean copyUri(Uri uri, String targetPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File target = new File(targetPath);
			if (target.getParentFile() != null && !target.getParentFile().exists())
				target.getParentFile().mkdirs();
			// A file address is read directly. Anything else goes through the content resolver.
			if ("file".equals(uri.getScheme()))
				in = new FileInputStream(uri.getPath());
			else
				in = getContentResolver().openInputStream(uri);
			// openInputStream can return null, for example for a provider that has nothing to
			// give.
			if (in == null)
				return false;
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
			return true;
		} catch (Exception e) {
			Log.e(DEV, "copyUri " + uri + " " + e.toString());
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	//endregion

	//region == Used by the reader's views ==

	/**
	 * 該頁是否有書籤 (班級進度)
	 */
	public boolean hasBookmark(int page) {
		return classProgress != null && classProgress.containsKey(page);
	}

	/**
	 * 返回書櫃：有尚未儲存的筆記時先詢問是否儲存。
	 */
	public void pressBackKey() {
		if (controller != null && controller.motherBoardContainer != null && hasUnsavedNote()) {
			if (controller.exitConfirmView == null) {
				controller.exitConfirmView = new ExitConfirmView(this);
				mainLayout.addView(controller.exitConfirmView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			Utility.clearBookTouchState();
			controller.exitConfirmView.show();
			return;
		}
		exit();
	}

	/**
	 * 關閉書本並離開閱讀器；有返回網址時開啟它。
	 */
	public void exit() {
		String url = returnUrl;
		// A string tag on the back button replaces the return address.
		if (controller != null && controller.buttonController != null && controller.buttonController.backToBookCaseButton != null
				&& controller.buttonController.backToBookCaseButton.getTag() instanceof String)
			url = (String) controller.buttonController.backToBookCaseButton.getTag();

		// The book is closed before the address is opened, so the page is saved first.
		closeBook();
		finish();

		if (url != null && !url.equals("")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				Log.e(DEV, "exit returnUrl " + e.toString());
			}
		}
	}

	/**
	 * 顯示伺服器上的筆記列表，選擇的筆記下載後成為書本的下載筆記。
	 */
	public void netNoteListView(final List<Object> list) {
		if (list == null || list.isEmpty()) {
			new ToastMsg(this, Utility.getString("noNote", "沒有筆記"));
			return;
		}
		String[] items = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			HashMap<?, ?> note = (HashMap<?, ?>) list.get(i);
			Object name = note.get("name");
			Object time = note.get("time");
			// A note without a name shows its path, which StringXMLParser guarantees. Example:
			// "Lesson 1  2024/01/01 10:00:00".
			items[i] = (name != null ? name.toString() : note.get("path").toString()) + (time != null ? "  " + time.toString() : "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Utility.getString("note", "筆記"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<?, ?> note = (HashMap<?, ?>) list.get(which);
				new DownLoader(Main.this, note.get("path").toString()).downloadSaveFileToSDCardByBook();
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
		builder.show();
	}

	//endregion

	//region == Closing ==

	/**
	 * Notes differ from the saved ones when the notes on the pages, written the way a save writes
	 * them, read differently from the note file (or the class progress differs). Anything that
	 * cannot be compared counts as unsaved, so the reader asks.
	 */
	private boolean hasUnsavedNote() {
		// Parsing a note file fills classProgress, which is read back after the saved file.
		// finally puts the reader's own value back whatever happens.
		HashMap<Integer, HashMap<String, String>> currentProgress = classProgress;
		try {
			String notePath;
			// Downloaded notes come from downloadSaveFile.xml. The reader's own notes come from
			// the folder of currentNoteID.
			if (controller.noteSource == GlobalSetting.NoteSource.download)
				notePath = Config.getTargetDirectoryPath() + "/downloadSaveFile.xml";
			else
				notePath = Config.getTargetDirectoryPath() + File.separator + Config.userCreateObjectDirectoryName + File.separator
						+ currentNoteID + File.separator + Config.userCreateObjectDictionaryFileName + ".xml";

			String current = notesToText(new ByteArrayInputStream(controller.getWholeBookNoteXMLString().getBytes("UTF-8")));
			classProgress = null;
			// A missing note file compares like an empty one, since notesToText(null) gives "{}".
			String saved = new File(notePath).isFile() ? notesToText(new FileInputStream(notePath)) : notesToText(null);
			HashMap<Integer, HashMap<String, String>> savedProgress = classProgress;

			// null and empty class progress count as the same.
			boolean progressSaved = (currentProgress == null || currentProgress.isEmpty())
					? (savedProgress == null || savedProgress.isEmpty())
					: currentProgress.equals(savedProgress);
			return !(current.equals(saved) && progressSaved);
		} catch (Exception e) {
			Log.e(DEV, "hasUnsavedNote " + e.toString());
			return true;
		} finally {
			classProgress = currentProgress;
		}
	}

	/**
	 * The notes of a note document in one order: pages by number, the attributes of each note by
	 * name, point lists by value. Pages without notes are left out.
	 */
	private String notesToText(InputStream in) throws Exception {
		HashMap<String, List<HashMap<String, Object>>> notes = new HashMap<String, List<HashMap<String, Object>>>();
		if (in != null) {
			try {
				UserCreateObjectXmlParser parser = new UserCreateObjectXmlParser(this);
				SAXParserFactory.newInstance().newSAXParser().parse(in, parser);
				notes = parser.getHashTable();
			} finally {
				in.close();
			}
		}
		TreeMap<Integer, List<String>> pages = new TreeMap<Integer, List<String>>();
		for (Map.Entry<String, List<HashMap<String, Object>>> page : notes.entrySet()) {
			// Pages whose notes were all removed count as pages that never had notes.
			if (page.getValue() == null || page.getValue().isEmpty())
				continue;
			List<String> objects = new ArrayList<String>();
			for (HashMap<String, Object> object : page.getValue()) {
				// Attributes are sorted by name, so the order of the HashMap does not matter.
				TreeMap<String, String> attributes = new TreeMap<String, String>();
				for (Map.Entry<String, Object> attribute : object.entrySet())
					attributes.put(attribute.getKey(), valueToText(attribute.getValue()));
				objects.add(attributes.toString());
			}
			// Page keys must be numbers. Integer keys sort 9 before 10, which strings would not. A
			// key that is not a number makes hasUnsavedNote answer true.
			pages.put(Integer.valueOf(page.getKey()), objects);
		}
		return pages.toString();
	}

	private String valueToText(Object value) {
		// Arrays are written out by their values rather than by identity.
		if (value instanceof int[])
			return Arrays.toString((int[]) value);
		if (value instanceof List) {
			StringBuilder text = new StringBuilder("[");
			// List items keep their order and are each followed by ";".
			for (Object item : (List<?>) value)
				text.append(valueToText(item)).append(";");
			return text.append("]").toString();
		}
		return String.valueOf(value);
	}

	/**
	 * Ends the reading: the page the book is left on is kept, the timers stop, and the controller
	 * releases the pages, media and sync (unless a restart released it already).
	 */
	private void closeBook() {
		// This runs once only, from exit, onDestroy, reloadNote or a failed open.
		if (bookClosed)
			return;
		bookClosed = true;
		DebugMessage.functionLog(DEV, "closeBook");

		if (controller != null) {
			if (bookSettingController != null && controller.ProcedureSliceList != null) {
				// The last page is saved only when the book has pages.
				bookSettingController.setLastReadingPage(controller.CurrentSlice);
				bookSettingController.saveXML();
			}
			if (controller.autoSaveTimer != null) {
				controller.autoSaveTimer.cancel();
				controller.autoSaveTimer = null;
			}
			// clickFunction.release handles the release when the page container exists. Otherwise
			// only the receiver is unregistered here.
			if (controller.motherBoardContainer != null && controller.clickFunction != null) {
				controller.clickFunction.release();
			} else if (controller.myBroadcastReceiver != null) {
				try {
					// Unregistering a receiver that is not registered throws
					// IllegalArgumentException.
					unregisterReceiver(controller.myBroadcastReceiver);
				} catch (IllegalArgumentException e) {
					Log.e(DEV, "closeBook " + e.toString());
				}
				controller.myBroadcastReceiver = null;
			}
		}
		if (GlobalSetting.timeoutTimer != null) {
			GlobalSetting.timeoutTimer.cancel();
			GlobalSetting.timeoutTimer = null;
		}

		// The copied picks are only needed while the book is open.
		File pickFolder = new File(getCacheDir(), "pick");
		if (pickFolder.exists())
			FileOperation.delFolder(pickFolder.getAbsolutePath());

		isOpening = false;
	}

	//endregion

	/**
	 * 書本的縮放與捲動範圍：兩指縮放書本，書本放大後比畫面大時，可用一指拖曳移動書本。
	 *
	 * The book container is the only child. It fills this view at the fitted size and grows past
	 * it when zoomed (MotherBoardContainer.reSizeBook, from 1 to MAX_SCALE times); the scroll
	 * position is kept inside the book. A drag goes to the pages instead while scrolling is turned
	 * off (a drawing tool is chosen) or when the book fits; so does a pinch while scrolling is off.
	 */
	public static class BookScrollView extends FrameLayout {
		private boolean scrollEnable = true;
		private boolean isDragging = false;
		private int touchSlop;
		private float downX, downY, lastX, lastY;
		/**
		 * Zooming stops at four times the fitted size.
		 */
		private static final double MAX_SCALE = 4.0;
		private final ScaleGestureDetector scaleDetector;

		public BookScrollView(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					if (controller == null || controller.motherBoardContainer == null)
						return false;
					// The factor multiplies the current ratio: 2.0 at 1.1 gives 2.2, while 3.8 at
					// 1.1 would give 4.18 and is held at 4.0.
					double scale = controller.motherBoardContainer.getScaleRatio() * detector.getScaleFactor();
					controller.motherBoardContainer.reSizeBook(Math.min(MAX_SCALE, scale));
					return true;
				}
			});
		}

		public void setScrollEnable(boolean enable) {
			scrollEnable = enable;
			if (!enable)
				isDragging = false;
		}

		/**
		 * Shows the top left corner of the book.
		 */
		public void moveToLeft_Top() {
			scrollTo(0, 0);
		}

		private int getMaxScrollX() {
			View child = getChildAt(0);
			// A child that is not wider than this view gives 0, so there is nothing to scroll.
			return (child == null) ? 0 : Math.max(0, child.getWidth() - getWidth());
		}

		private int getMaxScrollY() {
			View child = getChildAt(0);
			return (child == null) ? 0 : Math.max(0, child.getHeight() - getHeight());
		}

		private boolean canScroll() {
			return scrollEnable && (getMaxScrollX() > 0 || getMaxScrollY() > 0);
		}

		@Override
		public void scrollTo(int x, int y) {
			// The position stays within the book. With a 2000 wide child in an 800 wide view, x
			// stays between 0 and 1200, so 1500 becomes 1200 and -50 becomes 0.
			super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
		}

		/**
		 * A book that got smaller keeps its scroll position inside it.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// After the book shrinks, the old position is clamped to the new range.
			scrollTo(getScrollX(), getScrollY());
		}

		/** Not a one-finger scroll: two fingers zoom the book while scrolling is on, else the pages get the touch. */
		private boolean pinch(MotionEvent ev) {
			isDragging = false;
			if (ev.getPointerCount() > 1 && scrollEnable) {
				scaleDetector.onTouchEvent(ev);
				return true;
			}
			return false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Two fingers, or a book that cannot scroll, take the pinch path. With scrolling on,
			// it takes the gesture from the pages.
			if (ev.getPointerCount() > 1 || !canScroll())
				return pinch(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				isDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag starts only past the touch slop. The last point is reset here, so the
				// first scroll does not jump by the slop distance.
				if (!isDragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
					isDragging = true;
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				break;
			}
			// Only a drag is taken from the pages, and taps still reach them.
			return isDragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (ev.getPointerCount() > 1 || !canScroll())
				return pinch(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				// DOWN is consumed so that the MOVE events of the same gesture come here.
				return true;
			case MotionEvent.ACTION_MOVE:
				// The book follows the finger. A move from x 300 to 280 scrolls 20 to the right,
				// and the book slides left.
				scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
				lastX = ev.getX();
				lastY = ev.getY();
				isDragging = true;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				return true;
			}
			return true;
		}
	}

	/**
	 * The reading interface of the old book index (Config.useSAXPaser false): it answers for the
	 * page, section and whiteboard object being read. The pages, sections and objects call it only
	 * on that path.
	 */
	public interface BookXmlDecoder {
		String getAudioFileName(int index);

		int getMothorBoardX();

		int getMothorBoardY();

		int getMothorBoardWidth();

		int getMothorBoardHeight();

		int getSectionCount();

		int getSectionBoundX();

		int getSectionBoundY();

		int getSectionBoundWidth();

		int getSectionBoundHeight();

		String getSectionSwfFileName();

		int getWhiteboardObjectX();

		int getWhiteboardObjectY();

		int getWhiteboardObjectWidth();

		int getWhiteboardObjectHeight();

		int getWhiteboardObjectInitialTargetWidth();

		int getWhiteboardObjectInitialTargetHeight();

		String getWhiteboardObjectIdentifier();

		String getWhiteboardObjectFlashFileName();

		int getWhiteboardObjectAutoPlay();

		int getWhiteboardObjectJumpTarget();

		int getWhiteboardObjectRectangleOrderIndex();
	}
}
