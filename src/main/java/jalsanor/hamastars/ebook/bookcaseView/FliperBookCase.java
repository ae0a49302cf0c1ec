package jalsanor.hamastars.ebook.bookcaseView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.dropbox.core.android.Auth;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.BookReadCount.CountController;
import jalsanor.hamastars.ebook.Dropbox.DropboxSignInActivity;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.EventFunction.BookImageDragEventFuntion;
import jalsanor.hamastars.ebook.EventFunction.FlingBookCaseEventFunction;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.GoogleDrive.SignInActivity;
import jalsanor.hamastars.ebook.Loader.BookListSAXParser;
import jalsanor.hamastars.ebook.Loader.BookListXml;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Loader.SaxXmlParser;
import jalsanor.hamastars.ebook.Loader.SaxXmlParserConference;
import jalsanor.hamastars.ebook.Loader.Unzipper;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.MeetingHub.View.FileUpdateConfirmView;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.Thread.LoginThread;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.Web.WebPage;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOpenHelper;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LibraryValidationWebService;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.LoginDialog;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.GuideView;

// 書架Layout
public class FliperBookCase extends Activity {
	
	/**
	 * Filled by loadBookList from booklist.dat under RootDirectory. preLoadBookList drops entries
	 * whose folders no longer exist, and reloadAllBook appends folders found on disk. It is
	 * static, so it outlives this activity. MovingBook.finishMoving reorders it in step with
	 * XmlList, and the two lists must stay in the same order for its indexes to match.
	 */
	public static BookListXml bookList = null;//BookCaseView use	
	/**
	 * Only a starting value: onCreate sets it to 43 * scaledRatio. It is the height of the top
	 * bar, the top margin of the detail view, and the offset of the first shelf row.
	 */
	public static int logoBarHeight = 50; //logo bar height
	/**
	 * Carries "DownloadingQueuePosition", the index of the one download left running when the
	 * bookcase is left; bookcasePopListener or setWebPageUrl set it. onDestroy reads it so it
	 * neither pauses nor saves that entry, then sets it back to null.
	 */
	public static Bundle offsetDownloadingBundle = null;//use for main page bookcase
	
	/**
	 * Used to keep ImgObjPackage after Activity destroy.
	 */
	public static Hashtable<String, ImgObjPackage> ImgObjDic = new Hashtable<String, ImgObjPackage>();
	
	/**
	 * Used to keep User, login at beginning (Config.loginAtBegin)
	 */
	private static String defaultUserID = null;		//預設帳號
	
	/**
	 * Used to keep Password, login at beginning (Config.loginAtBegin)
	 */
	private static String defaultPassword = null;	//預設密碼
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	/** Show book detail UI's FilperView. */
	private ViewFlipper flipperDetail;
	/** debug tag */
	final String DEV = "FliperBookCase";
	/** store all bookcaselayer, and connect to each other */
	private ArrayList<BookCaseLayer> Layrlist = new ArrayList<BookCaseLayer>();
	/** UI layout */
	public RelativeLayout filperbookcase;
	/** context object. */
	public Context activity;
	/**layout parameters of the logo bar*/
	private RelativeLayout.LayoutParams logoParams;
	
	/** xml manager. keep the target bookcase's books data. */
	public ArrayList<BookXmlData> XmlList = new ArrayList<BookXmlData>();	
	/** the back list of XmlList*/
	public ArrayList<BookXmlData> XmlListBack = new ArrayList<BookXmlData>();//for delete
	/** Used for storing the return url of the website.*/
	private String returnUrl = null;                            // 從 Intent 傳入的 rurl
	
	/** progress dialog which attach to main UI.*/
	ProgressDialog pd;
	
	/** root directory of the target bookcase */
	File RootDirectory;
	
	/**
	 * currentCase is the index of the shelf page shown in flipper, kept within 0..totalCase-1 by
	 * FlingNext and FlingPrev. totalCase is recomputed by buildBookCase and reBuildBookCase and is
	 * never below 1. defaultBookCase is the spinner's first selection in the bag layout.
	 */
	private int defaultBookCase = 0, currentCase = 0, totalCase = 1;
	
	/**
	 * Rows per shelf page: XmlList.size() / layerBookNum + 1, raised to at least 7. For example,
	 * 30 books at 4 per row give 30 / 4 + 1 = 8 rows, and 10 books give 3, which is raised to 7.
	 */
	private int prepareLayer = 7;//準備的書櫃數
	private final int prepareLayerDefault = 7;
	
	/** (used for storing whether user can filp book layers or not)*/
	private boolean fliperEnable = false;
	
	/**show book's author*/
	private boolean isShowAuthor = true;
	
	/**show book's title*/
	private boolean isShowBookName = true;
	
	/**show book's outline*/
	private boolean isShowOutline = true;
	
	/** show contents of library*/
	private boolean isShowIntroContent = true;
	
	/**category buttton's width*/
	private int categoryButtonWidth = 48;
	
	/**category buttton's height*/
	private int categoryButtonHeight = 35;
	
	/**normal button's width*/
	private int normalButtonWidth = 48;
	
	/**normal button's height*/
	private int normalButtonHeight = 35;
	
	/**detail button's width*/
	private int detailButtonWidth = 47;
	
	/**detail button's height*/
	private int detailButtonHeight = 35;
	
	/**close button's width*/
	private int closeButtonWidth = 48;
	
	/**close button's height*/
	private int closeButtonHeight = 35;
	
	/**
	 * Set in onCreate from CheckDeviceLayout.scaledRatioByDpi(). Bar, button and layer sizes given
	 * in base units are multiplied by it, so 43 at a ratio of 1.5 becomes 64 pixels.
	 */
	private float scaledRatio = 1;
		
	/**title text size*/
	private float barTitleTextSize = 23f;
	
	/**text size for button (level select)*/
	public float buttonTextSize = 12f;
	
	/**Level bar width*/
	private int leftWidth = 0;
	
	/**Bookcase width*/
	private int rightWidth = 0;
	
	/**(user select book category)*/
	public int categoryState = 1;		// Normal(1) 或 Detail(0)
		
	/**book name text view*/
	private TextView CaseTitle;	
	
	/**CommonThread object.*/
	private CommonThread commonThread;							// 書店
	
	/** login button */
	private BlackTextButton btnLogin;
	
	/** book store button*/
	private BlackTextButton bookStore;
	
	/** show keyword of bookcase layout*/
	String currentSearchKeyword;
	
	/** show category folder name of bookcase layout*/
	String currentCategoryFolderName = "";
	
	/** guide view */
	private GuideView guideView = null;	
	
	/** (user can move books)*/
	private boolean bookMovable = true;
	
	/** (user can long press on book)*/
	private boolean bookLongClickable = true;
	
	/**(used for ALL search)*/
	private boolean isAllsearch = false; // search all books from the root booklist.xml
	
	/**(used for whether it is newtoncase or not)*/
	private boolean isNewtonCase = false;	// 是否進入 簡化版 NewtonCase
	
	/** the list of books which there are new versions on the website. */
	private List<SellingBookData> needUpdatedBookList = null;
	
	/** Used for showing file update confirmation message (new version). */
	private FileUpdateConfirmView fileUpdateConfirmView = null;
	
	/**
	 * Read from the intent extra of the same name. When that extra is present at all, onCreate
	 * does not open the login-at-start dialog.
	 */
	public boolean DefaultShowCreateBookView = false; //控制是否show出上傳檔案的框框

	/**web local book list*/
	private ArrayList<HashMap<String, Object>> webBookList = null;
	
	/** Cloud sign-in type (used for storing google sign-in or dropbox sign-in)*/
	private String signinType = "google";
	
	/**
	 * 書店模式專用數值判斷變數
	 */
	public static boolean IsGoEzB_BookCase = false;

	/**
	 * 書架尺寸設定
	 */
	public static int logoWidth = 183;
	/**
	 * Rescaled in onCreate to 70 * scaledRatio; the static value is visible to other classes.
	 */
	public static int buttonWidth = 70;
	/**
	 * Width of the create-book button in the bar, rescaled in onCreate to 120 * scaledRatio.
	 */
	public static int createbuttonWidth = 120;

	/**
	 * XML剖析器設定
	 */
	public static Loader loader;
	/**
	 * Built once in onCreate. addAllInformation and addAllInformationConference reuse this one
	 * parser and these handlers for every book folder, so a handler's getters return whatever its
	 * most recent parse left behind. If creating them throws, the fields stay null.
	 */
	SAXParserFactory SaxFactory;
	SAXParser SaxParser;
	SaxXmlParser saxHandler;
	SaxXmlParserConference saxConferenceHandler;

	/**
	 * The instance most recently created, set in onCreate so other classes can call back into the
	 * live bookcase.
	 */
	public static FliperBookCase fliperBookCase;
	/**
	 * Exists only when Config.bookCaseNormalViewEnable is set. Each child is one page built by
	 * initialBookcase, and FlingNext and FlingPrev switch between them.
	 */
	private ViewFlipper flipper;
	/**
	 * Created once per process when null. Its bookHeight, bookWidth and imageGap set the books per
	 * row, the layer height and the grid used for dragging.
	 */
	public static BookCache bookCache = null;

	/**
	 * The drag overlay laid over the shelf. onConfigurationChanged replaces it with a new one so
	 * its size follows the new screen.
	 */
	public static MovingBook movingBook;

	/**
	 * Taken from the "CameraPort" intent extra; it is only stored here for other classes to read.
	 */
	public static int cameraPort;
	
	//layout size
	public  static int layerHeight = 0;

	/**
	 * Request code passed with the runtime permission request in onCreate.
	 */
	private static final int requestCodePermission = 0;
	
	/**
	 * Set by initialBookcase when the marquee is on; changeBackgroundType forwards the background
	 * style to it.
	 */
	private MarqueeLayer marqueeLayout;
	/**
	 * The bookmark category's list, loaded by loadBookList when the combined bag mode is on and
	 * the bookmark category is not the one shown.
	 */
	public static BookListXml MarkbookList; // for eBag eBookmarks Category
	/**
	 * Created by offerZipImport with RootDirectory as its target, then used by the import dialog.
	 * onPause dismisses its progress dialog so it does not outlive the window.
	 */
	private Unzipper unipper;
	/**
	 * Row at the top of the screen holding the title and both button rows; changeBackgroundType
	 * sets its bar image.
	 */
	private RelativeLayout topBarLayout;
	
	/**
	 * Built in initialGuideButton; a long press on the guide button opens its setup screen.
	 */
	SettingView settingView;
	/**
	 * Books per shelf row: ScreenWidth / (bookHeight + 2 * imageGap). For example, 1080 / (200 + 2
	 * * 20) = 4. Every slot index is turned into a row and column with this value.
	 */
	private int layerBookNum;
	/**
	 * The three image pieces of the bar in the bag layout, created only by buildBar's bag branch.
	 */
	private ImageView leftLogobar;
	private ImageView Logobar;
	private ImageView rightLogobar;
	/**
	 * Category spinner, shown only in the bag layout when Config.BookCaseComboBox is 1; choosing
	 * an item runs spinnerListener.
	 */
	public Spinner categoriesapaner;
	/**
	 * Layout parameters of the bar title, filling the bar's width at the bar's height.
	 */
	RelativeLayout.LayoutParams textParams;
	/**
	 * Right-hand button row of the bar (cloud, category, guide); buildBar brings it in front of
	 * the title.
	 */
	private LinearLayout rightMarginButtonLinearLayout;
	/**
	 * Left-hand button row of the bar (back, store, create book).
	 */
	private LinearLayout leftMarginButtonLinearLayout;
	/**
	 * The detail ScrollView most recently attached to flipperDetail; each build or rebuild
	 * replaces it.
	 */
	public static ScrollView ScrollByBookImage;
	/**
	 * reBuildBookCase resizes these when they are set, so the bar pieces follow a new screen
	 * width.
	 */
	RelativeLayout.LayoutParams logoBarParams;
	RelativeLayout.LayoutParams logoBarParams2;
	
	/* zip */
	File file[];

	/**
	 * Toggle images for shelf and detail mode; setCategoryView checks them for null before
	 * swapping their pictures.
	 */
	private ImageView normalButton;
	private ImageView detailButton;

	/**
	 * Meeting buttons for the earlier and the current set of files; setConferenceView swaps their
	 * on and off pictures.
	 */
	private ImageView preConferenceButton;
	private ImageView conferenceButton;
	
	/**
	 * Download-state icons looked up by book net ID. initialBook clears it before relinking, and
	 * its update-check thread reads it to show the redownload icon on a book.
	 */
	public static HashMap<String, ImageView> bookState = null;
	
	/**
	 * Heights used to push the shelf rows below the search bar and the marquee; initialBookcase
	 * and initialBookDetail reset and recompute them.
	 */
	int searchBarParamsHeight;
	/**
	 * 91 when the marquee is on and 0 otherwise, set at the start of each initialBookcase call.
	 */
	int marqueeParamsHeight;
	/**
	 * The detail view most recently built by initialBookDetail; updateDetailArea forwards to it.
	 */
	public BookCaseDetailView bookcaseDetailLayout;

	/**
	 * Search bars of the detail view and of the shelf view, each rebuilt with its view and given
	 * the current keyword.
	 */
	private SearchBar detailSearchBarLayout;
	private SearchBar bookcaseSearchBarLayout;

	/**
	 * pathList, fileItem and selected are parallel arrays indexed the same way as the rows of the
	 * import dialog, so index i of each refers to the same archive.
	 */
	private String[] pathList;
	private CharSequence[] fileItem;
	private boolean[] selected;
	
	/**
	 * Book edit window, built on the first StartBookEdit call and later only shown again.
	 */
	private CustomWindow EditBookWindow;
	private RelativeLayout EditBookLayout;
	
	/** 
	 * Use Handler to process the loading thread's message.
	 */
	public Handler loadingThread = new Handler(){     
        
        // Runs on the main thread because the Handler was created there, so worker threads send it
        // a loadingThreadAction ordinal instead of touching views themselves. For example,
        // BUILD_BOOK_CASE.ordinal() is 1 and arrives as case 1.
        public void handleMessage(Message msg) {  
            switch (msg.what) {     
            	
            //Build (or update) the bookcase UI.  
            case 1:    
            	// The rebuild reads XmlList, so the sender must have finished loading it before
            	// sending this message.
            	buildBookCase();
            	if(Config.bookCaseBarVersion.equals("1") && !Config.isExecutiveYuan)
        			setCategoryView();
            	// The store button is enabled only once GlobalSetting.mgr exists.
            	if(Config.isHamaBook) {
	            	if(GlobalSetting.mgr != null && bookStore != null)
	            		bookStore.setEnabled(true);
            	}
            	break;  
            	
            //Show the progress dialog.
            case 2:
            	Log.d(DEV, "ProgressDialog.show");
            	// pd is created only on the threaded load path in onCreate, and case 2 and case 3
            	// assume it has been created.
            	pd.show();
            	break;
            	
            //Hide the progress dialog.
            case 3://ProgressDialog_hide
            	Log.d(DEV, "ProgressDialog.hide");
            	pd.hide();
            	break;
            	
            //Reload and update the bookcase. (msg.obj = searchKeyword) 
            case 4:        	
            	// The keyword rides in msg.obj and is handed on as the rebuild's search keyword
            	// with the preview flag set.
            	reBuildBookCase(true,(String)msg.obj);
            	if(Config.bookCaseBarVersion.equals("1") && !Config.isExecutiveYuan)
        			setCategoryView();
            	break;
            	
            //Set the progress dialog's message, then falls through to set its title as well.
            case 5:
            	pd.setMessage(msg.obj.toString());
            case 6:
            	pd.setTitle(msg.obj.toString());
            	break;
            	
            //Prepare and load the bookcase detail view.   
            case 7:
            	// The detail tree is built off the main thread; the worker sends case 10 back when
            	// it is done.
            	new Thread(initialDetailBooking).start();
            	break;
            	
            case 8:
            	Log.d("0331","888");
            	initialBook();
            	break;
            	
            case 9:
            	Log.d("0331","999");
            	cleanAllBook();
            	break;
            	
            //Build (or update) the bookcase detail UI.
            case 10:
            	// Attaching happens only here, on the main thread, replacing whatever page the
            	// detail flipper showed before.
            	if (msg.obj instanceof RelativeLayout) {
            		flipperDetail.removeAllViews();
	    			flipperDetail.addView((RelativeLayout) msg.obj);
	    			flipperDetail.requestLayout();    			
	    			Log.d(DEV, "flipperDetail layout attached.");
            	}
            	break;
            	
                //Reload and update the bookcase. (msg.obj = "") 
            case 11:
            	// Rebuilds from the current XmlList with no keyword, so any search filter in
            	// XmlList is kept.
            	reBuildBookCase(false,"");
            	if(Config.bookCaseBarVersion.equals("1") && !Config.isExecutiveYuan)
        			setCategoryView();
            	break;
                   
            default:
            	break;
            }
        };  
    };
	
	/**
	* Actions handled by loadingThread, by ordinal.
	* Messages are sent as ordinal() values, so the declaration order of these constants is part
	* of the message protocol; add new actions at the end.
	*/
	private enum loadingThreadAction {
		
		/** Do nothing */
		DO_NOTHING,
		
		/** Build bookcase */
		BUILD_BOOK_CASE,
		
		/** Show progress dialog */
		SHOW_PROGRESS_DIALOG,
		
		/** Hide progress dialog */
		HIDE_PROGRESS_DIALOG,
		
		/** Reload bookcase with search keyword */
		REBUILD_BOOK_CASE_WITH_KEYWORD,
		
		/** Set progress dialog message */
		SET_PROGRESS_DIALOG_MESSAGE,
		
		/** Set progress dialog title */
		SET_PROGRESS_DIALOG_TITLE,
		
		/** Start initial book detail thread */
		START_INITIAL_DETAIL_THREAD,
		
		/** Initial bookcase */
		INITIAL_BOOK,
		
		/** Clean bookcase */
		CLEAN_ALL_BOOK,
		
		/** Request layout for flipper detail */
		REQUEST_FLIPPER_DETAIL_LAYOUT,
		
		/** Reload bookcase without search keyword */
		REBUILD_BOOK_CASE_WITHOUT_KEYWORD,
	};
	
	/**
	 * used to handle the go store button
	 */
	private View.OnClickListener bookStoreListener = new View.OnClickListener()
    {
		@Override
        public void onClick(View v)
        {
			// When login must come first and has not happened, the account and password passed in
			// by intent are copied into GlobalSetting and the login dialog is shown. Otherwise the
			// store URL is built into Config.webpageUrl and this activity is replaced by WebPage.
			if (Config.loginAtBegin && !GlobalSetting.isLogIn) {
				if(defaultUserID != null) {
					GlobalSetting.Account = defaultUserID;
				}
				if(defaultPassword != null) {
					GlobalSetting.PassWord = defaultPassword;
				}
				loginAtBegin(null);
			}
			else {
				setWebPageUrl();
				Intent intent = new Intent();
				intent.setClass(activity, WebPage.class);
				// Version 1 of the page controller is requested; WebPage reads this extra.
				intent.putExtra("pageControllerVersion", 1);
				startActivity(intent);
				((Activity)activity).finish();
			}
		}
    };
    
    /*** used to handle the go back book-bookcase layer button*/
    private View.OnClickListener bookcasePopListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			Log.d(DEV,"finish bookcase.");	
			
			// Only for the meeting bookcase with resumable downloads held in the final folders. It
			// finds the first queue entry whose thread is not paused and records its index, so
			// onDestroy leaves that one download running.
			if (Config.isMeetingHub && Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading) {
				Log.d(DEV, "Detected MeetingHub bookcase, keep downloading queue position.");
				
				if (DownloadQueue.downloadURLQueue != null && DownloadQueue.downloadURLQueue.size() > 0) {
					int position = -1;
				
					// Example: threads paused, running, running give a position of 1, since the
					// loop stops at the first one running.
					for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
						Thread thread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
						if (thread != null && thread instanceof DownLoader.MyDownloadThread) {
							if (!((DownLoader.MyDownloadThread) thread).isPause()) {
								position = i;
								break;
							}
						}
					}
					
					if (position >= 0) {
						Log.d(DEV, "Downloading queue position is find, position = " + position);
						
						offsetDownloadingBundle = new Bundle();
						offsetDownloadingBundle.putInt("DownloadingQueuePosition", position);
					}
				}		
			}
			
			// Releases the store thread before finishing.
			commonThread.release();
			((Activity)activity).finish();
			// Slides this screen out to the right as the previous one slides in from the left.
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
		}
	};
	
	/**
	 * Listener used for changing current meeting conference to next conference
	 */
	public View.OnClickListener changeConferenceNow = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching happens only from state 0 to 1. The activity restarts so the bookcase
			// reloads with the new state, and setConferenceView updates the buttons before that.
			if(GlobalSetting.conferenceBookCaseState == 0) {
				GlobalSetting.conferenceBookCaseState = 1;					
				Log.d("qqq","show 會中");				
				setConferenceView();			
			    startFliperBookCaseActivity();	
			}
		}
    };
    
    /** Listener used for changing back to the previous conference */
    public View.OnClickListener changeConferencePre = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			// The reverse of changeConferenceNow, from state 1 back to 0, again restarting the
			// activity.
			if(GlobalSetting.conferenceBookCaseState == 1){
				GlobalSetting.conferenceBookCaseState = 0;
				Log.d("qqq","show 會前");
				setConferenceView();
			    startFliperBookCaseActivity();	
			}
		}
	};
	
	/** listener, used when shift to category bookcase*/
	public View.OnClickListener ChangeCategory = new View.OnClickListener() {
		public void onClick(View v) {   			
			// Flips between 0 (detail) and 1 (shelf). setCategoryView then shows flipperDetail for
			// 0 and flipper for 1. onPause copies the value into Config.BookCaseCategoryState.
			if(categoryState == 0) {
				categoryState = 1;
				Log.d("qqq","categoryState=1");
			} else {			
				categoryState = 0;
				Log.d("qqq","categoryState=0");
			} 					
			setCategoryView();		
		}
	};
    
    /** listener, used for entering contents*/
    public View.OnClickListener EnterBookCategory = new View.OnClickListener()	{
		public void onClick(View v) {
			// Opens the category screen with an empty bundle and finishes this one.
			Intent intent = new Intent();
			intent.setClass(activity, BookCategoryMain.class);	//To bookcasemenu				
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			activity.startActivity(intent);
			// clear current book cover
			ImgObjDic.clear();
			((Activity)activity).finish();
		}
	};
	
	/** button which used for cloud binding*/
	public View.OnClickListener cloudBinding = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The typed name is matched by a case-insensitive substring test. The default text
			// "Google Drive" contains "google", and anything containing "dropbox" picks the
			// Dropbox sign-in.
			builder.setTitle(Utility.getString("inputPage", "輸入您欲綁定的雲端硬碟空間\n(例Dropbox或Google Drive)"));
			
			RelativeLayout layout = new RelativeLayout(activity);
			final CustomEditText editText = new CustomEditText(activity);
			editText.setText("Google Drive");
			RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams((int)(CheckDeviceLayout.scaledRatioByDpi()*200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			editTextParams.topMargin = (int)(CheckDeviceLayout.scaledRatioByDpi()*10);
			editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(editText,editTextParams);
			builder.setView(layout);
			
			builder.setPositiveButton(Utility.getString("okMsg","確定"),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)  {
					if (editText.getText().toString().toLowerCase().contains("google")) {
						// signinType is read in onResume; only "dropbox" leads it to collect the
						// Dropbox token after sign-in returns.
						signinType = "google";
						Intent intent = new Intent();
						intent.setClass(activity, SignInActivity.class);
						activity.startActivity(intent);
					}
					else if(editText.getText().toString().toLowerCase().contains("dropbox")) {
						signinType = "dropbox";
						Intent intent = new Intent();
						intent.setClass(activity, DropboxSignInActivity.class);
						activity.startActivity(intent);
					}
					else {
						// Any other name gets a message dialog, and no sign-in starts.
						AlertDialog.Builder builder5 = new AlertDialog.Builder(activity);
						builder5.setMessage("尚未支援該雲端空間上傳");
						builder5.setNeutralButton("確定", null);
						builder5.show();
					}
		   		}
			});				
			
			builder.setNeutralButton(Utility.getString("cancelMsg","取消"), null);				
			builder.show();		
		}
	};
	
	/** handle the guide button*/
	public View.OnClickListener guideButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			//Show guide view
			if (guideView == null) {
				guideView = new GuideView(activity);
				filperbookcase.addView(guideView);
			}
			
			List<String> imageList = new ArrayList<String>();
			// Teachers and students see different pairs of guide images from the assets.
			if (GlobalSetting.isTeacher) {
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "bookcase" + File.separator + "teacher" + File.separator + "01.png");
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "bookcase" + File.separator + "teacher" + File.separator + "02.png");
			} else {
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "bookcase" + File.separator + "student" + File.separator + "01.png");
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "bookcase" + File.separator + "student" + File.separator + "02.png");
			}			
			guideView.setImageList(imageList);
			guideView.show();
		}
	};

	/** Runnable to process booking view */
	private Runnable initialDetailBooking = new Runnable() {
		@Override
		public void run() {
			// This worker serves only the simplified bookcase; for other bookcases it ends at
			// once.
			if (!isNewtonCase) {
				return;
			}
			
			// The clean runs later on the main thread, in order before the layout message this
			// thread sends at the end.
			loadingThread.sendEmptyMessage(loadingThreadAction.CLEAN_ALL_BOOK.ordinal());
			
			if (XmlList == null) {
				return;
			}
			
			// Prepares a Looper on this worker thread; Looper.loop() at the end then keeps the
			// thread serving its own queue until that looper is quit.
			Looper.prepare();
			
			// If current downloading file path is a temporary path, do not add book whose path is XML object not equals to current downloading file path for prevent duplicate.
			// Otherwise, add book whose path is not equals to XML object.
			if (!Config.isCreateTempDirectoryOnDownloading && DownloadQueue.downloadURLQueue != null) {
				// Add new book (from downloading queue) to book list. 
				if (DownloadQueue.downloadURLQueue.size() > 0) {
					// Disable moving book if there is any book that is downloading.
					bookMovable = false;
				}
				
				// Each queued download gets a placeholder record whose path is where its book will
				// be unpacked. It is added only when its category is the bookcase shown and no
				// record with that path is there yet.
				for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
					boolean exist = false;
					
					BookXmlData newData = new BookXmlData();
					SellingCategoryData category = SellingDataOperator.Category.getCategoryByCategoryFolderName(GlobalSetting.dataOpenHelper, DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
					// The same lookup on every pass: the folder name of the category the bookcase
					// is showing.
					String targetBookCaseCategory = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();
					
					if (Config.isMeetingHub) {
						// Meeting books live under BaseTargetDirectoryPath / room ID / category
						// folder / file name.
						newData.FilePath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + targetBookCaseCategory + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();	
					}
					else {
						// parent directory of the root directory, keeping the trailing separator
						String oldFilePathDecoded = Config.RootDirectoryPath.substring(0, Config.RootDirectoryPath.lastIndexOf(File.separator) + 1);
						// Otherwise the category folder replaces the last segment of the root
						// path. For example, RootDirectoryPath "a/b/Books" becomes SDCardRoot +
						// "/a/b/" + category + "/" + file name.
						newData.FilePath = Config.SDCardRoot + File.separator + oldFilePathDecoded + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName() + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
					}
					
					try {
						// Queue names come from URLs, so percent escapes are decoded before
						// comparing paths. For example, "My%20Book" becomes "My Book".
						newData.FilePath = URLDecoder.decode(newData.FilePath, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();					
					}
					
					Log.d(DEV, "downloading queue current url path = " + DownloadQueue.downloadURLQueue.get(i).getUrlPath());
					Log.d(DEV, "downloading book path = " + newData.FilePath);
					Log.d(DEV, "downloading book category = " + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
					
					//Check if target book's category is same as current bookcase's category.
					if(category.getFoldName().equalsIgnoreCase(targetBookCaseCategory)) {
						// Paths are compared without regard to case, so a download whose folder
						// differs only in case counts as already present.
						for(int j = 0; j < XmlList.size(); j++) {
							if(XmlList.get(j).FilePath.equalsIgnoreCase(newData.FilePath)) {
								exist = true;
								break;
							}
						}
						
						if(!exist) {
							Log.d(DEV, "downloadPutFirst = " + Config.downloadPutFirst);
							
							// The matching code further down depends on this choice: with
							// downloadPutFirst the queue sits reversed at the front of XmlList,
							// and otherwise it sits in order at the end.
							if(Config.downloadPutFirst) {					
								XmlList.add(0, newData);
							}
							else {
								XmlList.add(newData);
							}					
						}
					}
				}
			}
			
			//Re-construct the book case detail's RelativeLayout's layout. (Add all bookcaseDetailView to the RelativeLayout.)
			RelativeLayout.LayoutParams bookcaseDetailViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			bookcaseDetailViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Leaves room for the top bar above the detail list.
			bookcaseDetailViewParams.topMargin = logoBarHeight;
			ScrollView scrollView;
			// A non-empty keyword builds the detail view in preview mode with that keyword.
			if(currentSearchKeyword != null && !currentSearchKeyword.equalsIgnoreCase(""))
				scrollView = initialBookDetail(true, currentSearchKeyword);
			else
				scrollView = initialBookDetail(false, "");
			
			RelativeLayout layout = new RelativeLayout(activity);
			layout.addView(scrollView, bookcaseDetailViewParams);
						
			for(int i = 0; i < XmlList.size(); i++) {
				BookXmlData data = XmlList.get(i);				
				
				// Detail entries are appended only in detail mode (categoryState 0); in shelf mode
				// the loop only logs.
				boolean isLoadingDetail = (categoryState == 0 ? true : false); 
									
				if(isLoadingDetail) {					
					// Walks the tree initialBookDetail builds: ScrollView, then a LinearLayout
					// whose children are the optional search bar and the BookCaseDetailView.
					ScrollView pareScroll = (ScrollView)layout.getChildAt(0);
					LinearLayout pare = (LinearLayout)pareScroll.getChildAt(0);
				
					for (int k = 0; k < pare.getChildCount(); k++) {						
						// Shadows the field of the same name; it is looked up again from the
						// database for each child.
						String currentCategoryFolderName = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();					
						
						if(pare.getChildAt(k) instanceof BookCaseDetailView) {
							if (Config.isCreateTempDirectoryOnDownloading) {
								((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
							}
							else if(DownloadQueue.downloadURLQueue != null) {							
								// With downloadPutFirst, each queued item was inserted at index 0
								// in queue order, so XmlList index i holds queue item size-1-i.
								// For a queue of 3, i = 0 pairs with queue[2]. Only those rows get
								// the live thread.
								if(Config.downloadPutFirst) {
									if(i < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - i).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName)) {								
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - i).getDownloadThread(), true);
									}
									else {
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
									}
								}
								else {
									// Otherwise the queue was appended in order, so XmlList index
									// i holds queue item i-(XmlList.size()-queueSize). For 10
									// books and a queue of 3, i = 7 pairs with queue[0].
									if(i >= XmlList.size() - DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(i - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName)){							
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, DownloadQueue.downloadURLQueue.get(i - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getDownloadThread(), true);
									}
									else {					
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
									}
								}						
							}
							else {
								((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
							}
						} 			
					}
				} else {
					Log.d(DEV, "isLoadingDetail = false.");
				}
			}
			
			
			// The finished layout goes to the main thread as case 10, since views are attached
			// only there.
			Message m = new Message();
			m.obj = layout;
			m.what = loadingThreadAction.REQUEST_FLIPPER_DETAIL_LAYOUT.ordinal();
			loadingThread.sendMessage(m);
			
			Log.d(DEV, "initialBooking thread end.");
			
			// Hiding is asked for through the Handler, not done here, because this is not the main
			// thread.
			if(pd.isShowing()) { // Hiding the progress dialog.			
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
			
			Looper.loop();
		}
	};
	
	/** all target unzipped directory path when the user first enter the app.*/
	private ArrayList<String> allunZipPath = new ArrayList<String>();
		
	/**
	 * Matches case 1 in onCreateDialog and the removeDialog(1) calls.
	 */
	private final int MUTI_CHOICE_DIALOG = 1;
	
	/** books will be deleted from book list */
	private HashMap<Integer, String> df = new HashMap<Integer, String>();//for delete

	/** file path of books that will be deleted*/
	private ArrayList<String> deleteTargetFilePath = new ArrayList<String>();
	
	/** Spinner listener. **/
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener(){
	  @Override
	  public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
		  Log.d("OnItemSelected", "start");
		  // The selected item's text is both the bookcase name and the folder name under
		  // ModifyRootDirectoryPath.
		  Config.TargetBookcase = parent.getSelectedItem().toString();
		  Config.PreviousBookCase = Config.TargetBookcase;
		  
		  // Only used to build a new BookListXml when the category changes.
		  String bookListPath = Config.SDCardRoot+"/"+Config.ModifyRootDirectoryPath +"/"+Config.TargetBookcase+"/booklist.dat";
		  //To aviod load bookList repeatedly.
		  if(bookList==null || !bookList.getCategories().equals(Config.TargetBookcase))
		  {			  
			  // Loaded only when no list is loaded yet or its category differs, so choosing the
			  // same bookcase again just resets the title.
			  bookList = new BookListXml(bookListPath);
              CaseTitle.setText(Config.TargetBookcase);
              CaseTitle.invalidate();
			  // RootDirectory must point to the new folder before reFreshAllBook scans it.
			  RootDirectory = new File(Config.SDCardRoot+File.separator+Config.ModifyRootDirectoryPath+File.separator+Config.TargetBookcase+File.separator );
			  // Clears XmlList and reloads it from the new list and folder.
			  reFreshAllBook();
		  }
		  else
		  {
              CaseTitle.setText(Config.TargetBookcase);
              CaseTitle.invalidate();
		  }
	  };
	  @Override
	  public void onNothingSelected(AdapterView<?> parent){
	  }
	};
	
	/** opens the system's file picker for a picture **/
	public View.OnClickListener FileSelector = new View.OnClickListener()
	{
		public void onClick(View v)
         {
             // Opens a chooser for any image type, titled "choose cover".
             Intent intent = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Utility.getString("chooseCover", "選擇封面"));
             
             startActivity(intent);
         }	
	};
		
	/** message codes handled by handler.*/
	private final int LOGIN_OK = 1, LOGIN_CANCEL = 2, UPDATE_BUTTON_TEXT = 3, UPDATE_BUTTON_TEXT_AND_CLEAN_DATA = 4;

	/**Handle the work after login action*/
	private Handler handler = new Handler()
	{
		// Receives the login results sent by LoginDialog and LoginThread. LOGIN_OK starts the real
		// login, LOGIN_CANCEL may close the bookcase, and the other two codes update the login
		// button.
		public void handleMessage(Message msg)
		{
			if(msg.what == LOGIN_OK)
			{
				// When the network check is on, the device's connection decides between an online
				// login and an offline check against the saved credentials.
				if(Config.checkNetworkEnable){
					if(Utility.isConnectingToNetwork(activity)){
						GlobalSetting.hasNetwork = true;
					}
					else{
						GlobalSetting.hasNetwork = false;
						new AlertDialog.Builder(activity)
						.setTitle("錯誤")
						.setMessage("請檢查當前是否已連上網路！")
						.setPositiveButton(Utility.getString("okMsg", "確定"), null)
						.show();
					}
					
					// Online: LoginThread does the login and reports back to this handler.
					if(GlobalSetting.hasNetwork){
						LoginThread lt = new LoginThread(activity);
						lt.setFliperCaseLoginHandler(handler);
						lt.start();
					}else{
						SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
						String user = sp.getString("Account", "");
						String pwd = sp.getString("Password", "");
						// Offline: the typed account must equal the saved "Account", and
						// CipherUtility.getStoredPassword(account, password) must equal the saved
						// "Password". On a match LOGIN_OK is posted straight to the LoginThread's
						// handler without starting the thread; on a mismatch nothing happens.
						if(GlobalSetting.Account.equals(user) && CipherUtility.getStoredPassword(GlobalSetting.Account, GlobalSetting.PassWord).equals(pwd)) { 
							Log.d(DEV, "登入成功");
							LoginThread lt = new LoginThread(activity);
							lt.setFliperCaseLoginHandler(handler);
							Message message = new Message();
							message.what = LOGIN_OK;
							lt.handler.sendMessage(message);
						}
					}
				}
				else{
					// With the network check off, the login always goes through LoginThread.
					LoginThread lt = new LoginThread(activity);
					lt.setFliperCaseLoginHandler(handler);
					lt.start();
				}
			}
			else if(msg.what == LOGIN_CANCEL)
			{
				// Cancelling the login closes the bookcase only when Config.errorLoginFinish is
				// set.
				if(Config.errorLoginFinish)
				{
					((Activity)activity).finish();
				}
			}
			else if(msg.what == UPDATE_BUTTON_TEXT) {
				if(btnLogin!=null) {
					btnLogin.setText(Utility.getString("logout", "登出"));
				}
			}
			else if(msg.what == UPDATE_BUTTON_TEXT_AND_CLEAN_DATA) {
				if(btnLogin!=null) {
					btnLogin.setText(Utility.getString("logout", "登出"));
				}
				// After a login that asks for data cleanup, every local book, database row and
				// saved download is deleted, and the bookcase restarts empty.
				if(Config.isDeletePreviousUserBooksAfterLoginEnabled) {
					deleteAllBooks();
					Intent intent = new Intent();
					intent.setClass(activity, FliperBookCase.class);
					((Activity)activity).finish();
					activity.startActivity(intent);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugMessage.functionLog("FliperBookCase", "onCreate");
		//check self and request permission
		List<String> permissionList = new ArrayList<String>();
		// Collects every permission not yet granted and asks for them all in one request. onCreate
		// does not wait for the answer and goes on at once.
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

		if (permissionList.size() >0) {
			// have permission not granted
			String[] permissionArray  = new String[permissionList.size()];
			for (int i = 0; i< permissionList.size(); ++i) {
				permissionArray[i] = permissionList.get(i);
			}
			ActivityCompat.requestPermissions(FliperBookCase.this, permissionArray, requestCodePermission);
		}


		// Both are set before any helper runs, because the helpers below reach the activity
		// through these fields.
		activity = this;
		GlobalSetting.currentActivity = this;

		/**
		 * Config 變數設定
		 */
		Config.assetManager = getAssets();
		// Build.VERSION.SDK is the API level as a string, parsed to an int.
		Config.osVersion=Integer.valueOf(Build.VERSION.SDK);
		Config.PackageName = getPackageName();
		Config.setPlatForm(Config.osVersion, this);
		new CheckDeviceLayout(this);

		// SharedPreferences
		SharedPreferences sp = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// The display switches for the detail view are saved per app and default to showing
		// everything.
		isShowAuthor =  sp.getBoolean("isShowAuthor",true);
		isShowBookName = sp.getBoolean("isShowBookName",true);
		isShowOutline = sp.getBoolean("isShowOutline",true);
		isShowIntroContent = sp.getBoolean("isShowIntroContent",true);

		// In bag mode the version and directory paths are left as they were set already.
		if(!Config.isEBag) {
			Config.setVersion(getPackageName(), this);
			Config.setDirectoryPath(getPackageName(), this);
		}

		Config.setStrings(this);

		// The database helper is created once per process and kept in GlobalSetting for all
		// screens.
		if(GlobalSetting.dataOpenHelper==null){
			Log.i("FliperBookCase","GlobalSetting.getDataOpenHelper() is Null and Create DB");
			GlobalSetting.dataOpenHelper = new SellingDataOpenHelper(activity,Config.dbName);
			GlobalSetting.dataOpenHelper.getWritableDatabase().setLocale(Locale.TAIWAN);
		}

		Date date = new Date();
		// The trial check: if now is not before the trial date, a message shows and the activity
		// finishes. The return skips everything else in onCreate.
		Date CheckTryExpireDate = Config.getDate(Config.getTryBookCaseDate());
		if( !date.before(CheckTryExpireDate) ){

			Log.i("FliperBookCase", "is over try Date:" + Config.StringsDic.get("tryVerMsg") );
			new ToastMsg(this, Config.StringsDic.get("tryVerMsg"));
			finish();
			return;
		}

		// When enabled, the single-book setting comes from GlobalSetting instead of Config.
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
			// The validation flag is kept as the string "true" or "false" and parsed here. Only a
			// stored "true" skips the web verification.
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
		// Each extra is read only when present, so a missing key keeps the defaults set above.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("DefaultShowCreateBookView")) {
				DefaultShowCreateBookView = extras.getBoolean("DefaultShowCreateBookView");
			}
			if (extras.containsKey("IsGoEzB_BookCase")) {
				// An extra overrides the Config default copied just above.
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
				// Only the Newtonkids branch below leaves Config.RootDirectoryPath alone, so only
				// there does this path decide RootDirectory. The meeting branch and the other
				// category branch assign it again.
				Config.RootDirectoryPath = extras.getString("RootDirectoryPath");
				RootDirectory = new File(Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator);
			}

			if (extras.containsKey("AllSearch")) {
				// Only the key's presence counts; its value is not read.
				isAllsearch = true;
			}
			if (extras.containsKey("IsNewtonCase")) {
				isNewtonCase = extras.getBoolean("IsNewtonCase");
			}

			if(isNewtonCase){
				// The simplified bookcase turns off dragging and long press for every book.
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

		// Window features must be requested before setContentView below; Android throws if this
		// comes after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/**
		 * 版面設定
		 */
		filperbookcase = new RelativeLayout(this);
		setContentView(filperbookcase);

		// The screen size is read again whenever the configuration changes.
		Config.ScreenWidth = Utility.getScreenSize(activity)[0];
		Config.ScreenHeight = Utility.getScreenSize(activity)[1];
		GlobalSetting.orientation = r.getConfiguration().orientation;

		fliperBookCase = this;
		// The drag handler reaches this activity through its static field.
		BookImageDragEventFuntion.activity = this;

		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT);
		if(bookCache==null){
			bookCache = new BookCache();
		}

		// Example at scaledRatio 1.5: logoBarHeight = 64, buttonWidth = 105, createbuttonWidth =
		// 180, logoWidth = 274. layerHeight depends only on the shared book height (1.3 times it).
		logoBarHeight = (int)(43.0f * scaledRatio);
		createbuttonWidth = (int)(120.0f * scaledRatio);
		buttonWidth = (int)(70.0f * scaledRatio);
		layerHeight = (int)(bookCache.bookHeight * 1.3f);
		logoWidth = (int)(183.0f * scaledRatio);

		/**
		 * 進書架先取得Category, 再取得其中的資料夾名稱.
		 */
		if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2")){
			// Meeting bookcases use a fixed folder: BaseTargetDirectoryPath / room ID / default
			// book folder.
			Log.d("FliperBookCase", "Bookcase is meeting type.");
			Config.RootDirectoryPath = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/" + Config.defaultBookFolderName;
			RootDirectory = new File(Config.RootDirectoryPath + File.separator);

		} else {
			DebugMessage.informationLog("FliperBookCase", "onCreate", "一般型書櫃  CategoryType:" + GlobalSetting.latestSelectedBookCaseCategoryType + "  CategoryID:" + GlobalSetting.latestSelectedBookCaseCategoryID);

			// Falls back in two steps: first to the default category ID, and if that row is
			// missing too, a default category row is created and inserted. In both cases the
			// globals are then pointed at the default category.
			SellingCategoryData scd = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID);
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
					// Inserted so the next lookup by the default ID finds it.
					SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, scd);
				}
				// The title and the selected category are reset to the default one, so other
				// screens see the same choice.
				currentCategoryFolderName = Config.defaultBookFolderName;
				GlobalSetting.bookCaseTitleName = scd.getName();
				GlobalSetting.latestSelectedBookCaseCategoryType = Config.defaultBookCaseCategoryType;
				GlobalSetting.latestSelectedBookCaseCategoryID = Config.defaultBookCaseCategoryID;
			} else {
				// A found category gives the folder name and the bar title.
				currentCategoryFolderName = scd.getFoldName();
				GlobalSetting.bookCaseTitleName = scd.getName();
			}

			DebugMessage.informationLog("FliperBookCase", "onCreate", "進入書櫃分類 CategoryType:" + GlobalSetting.latestSelectedBookCaseCategoryType + "  Name: " + GlobalSetting.bookCaseTitleName + "  CateID: " + GlobalSetting.latestSelectedBookCaseCategoryID);
			if(!Config.isNewtonkids) {
				// The bookcase folder is the category folder under the modifiable root; Newtonkids
				// keeps the path it already had.
				Config.RootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + currentCategoryFolderName;
				Config.NewRootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + currentCategoryFolderName;
			}

			RootDirectory = new File(Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator);
		}

		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.RootDirectoryPath = " + Config.RootDirectoryPath);
		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.NewRootDirectoryPath = " + Config.NewRootDirectoryPath);
		DebugMessage.informationLog("FliperBookCase", "onCreate", "Config.ModifyRootDirectoryPath = " + Config.ModifyRootDirectoryPath);

		// The root folder is created when missing, so the later scans and the book creation have a
		// place to work.
		if((RootDirectory != null) && (!RootDirectory.exists())) {
			File ff =new File(RootDirectory.toString());
			ff.mkdirs();
		}

		/**
		 * 自動登入；無網路時視設定顯示提示
		 */
		if (Config.isAutoLoginAtBookCaseEnabled && !(GlobalSetting.isLogIn)){
			// Automatic login runs only while logged out: online it starts LoginThread; offline it
			// may show a "no network" alert that cannot be dismissed by tapping outside.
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
			// The login-at-start dialog is skipped when the intent asks to show the create-book
			// view.
			loginAtBegin(null);
		}

		// 剖析器的初始化
		try {
			/* 取得SAX剖析器工廠 */
			SaxFactory = SAXParserFactory.newInstance();
			/* 從SAX工廠取得剖析器 */
			SaxParser = SaxFactory.newSAXParser();

			// One handler for index.dat and one for index2.dat, reused for every book.
			saxHandler = new SaxXmlParser();
			saxConferenceHandler = new SaxXmlParserConference();
		} catch (Exception e) {
			Log.e("FliperBookCase","parser initial error " + e.toString());
		}

		/**
    	 * BookEventFunction設定
    	 */

		new BookEventFunction(this);

		// The shelf flipper and the drag overlay exist only with the normal view enabled; the
		// detail flipper is always created.
		if (Config.bookCaseNormalViewEnable) {
			flipper = new ViewFlipper(activity);
			filperbookcase.addView(flipper);
		}

		flipperDetail = new ViewFlipper(activity);
		flipperDetail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		filperbookcase.addView(flipperDetail);

		// Kept in a static field for other classes.
		loader = new Loader(this);

		if (Config.bookCaseNormalViewEnable) {
			movingBook = new MovingBook(activity);
			filperbookcase.addView(movingBook);
		}

		// Starts from the value onPause saved, then the saved "CategoryState" preference overrides
		// it. Outside bag mode, buildBar sets it again from SettingView.setupData.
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
			// Restored before the shelf is built, so initialBook already finds the resumed
			// downloads in DownloadQueue.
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
		// Outside the meeting bookcase one empty page is added at once; buildBookCase replaces all
		// pages later.
		if(! Config.isMeetingHub) {
			flipper.addView(initialBookcase(""));
		}
		// The threaded path: show the dialog, load booklist.dat, wait 200 ms, scan folders, then
		// ask for the build and the hide. The order matters because the build reads XmlList, which
		// only the two load steps fill.
		if (Config.fliperBookCaseLoadThreadEnable == true) {
			Log.d("FliperBookCase", "fliperBookCaseLoadThread is enable.");
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(Utility.getString("loadingpleasewait", "載入中，請稍候！"));
			pd.setCancelable(false);
			new Thread(new Runnable(){
				public void run(){
					loadingThread.sendEmptyMessage( loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal() );
					loadBookList();
					try {
						// A fixed 200 ms pause between loading the list and scanning the folders.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					reloadAllBook();
					loadingThread.sendEmptyMessage( loadingThreadAction.BUILD_BOOK_CASE.ordinal() );
					loadingThread.sendEmptyMessage( loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal() );
					// The key setup runs after the build request, still on the worker thread.
					if (Config.dynamicBookAESKeyEnable == true &&
							Config.isHamaBook == false) {
						setDecryptAESKey();
					}
				}
			}).start();
		} else {
			Log.d("FliperBookCase", "fliperBookCaseLoadThread is disable.");
			// The inline path does the same steps on the main thread with no progress dialog.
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
			// A full-screen overlay is added last so it lies on top. Each touch resets the
			// countdown to 1800, and returning false lets the touch go on to the views below.
			RelativeLayout rl =  new RelativeLayout(activity);
			rl.bringToFront();
			rl.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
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
			// Checks on a worker thread whether the server has newer versions of this room's
			// books, and if so shows the update view on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Mode 1 shows the waiting message; the call with 0 at the end hides it,
					// whatever the outcome.
					Utility.showWaitingMessage(activity, 1, "",true);

					String getWebDataString = "";
					// The device type sent to the service depends on whether the device is a
					// tablet.
					if(Config.isTablet(activity)){ //平板
						WebService getWebData = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString");
						getWebDataString = getWebData.getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID>" +
								"<Device>AndroidPad</Device><Sort>DESC</Sort></UserData>");

					}else{
						WebService getWebData = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString");
						getWebDataString = getWebData.getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID>" +
								"<Device>AndroidPhone</Device><Sort>DESC</Sort></UserData>");
					}
					// The service reports failure as "Error" or an empty string; in both cases
					// nothing more is done.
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

								// Saves the room's watermark alpha for other screens.
								SharedPreferences wsp = getSharedPreferences(Config.sharedPreferenceName, MODE_PRIVATE);
								SharedPreferences.Editor editor = wsp.edit();
								editor.putFloat("WaterMarkAlpha", conferenceRoomAndFilesXmlParser.getWaterMarkAlpha());
								editor.commit();

								webBookList = conferenceRoomAndFilesXmlParser.getConferenceFilesList();
								// local books of this room inside SQLite
								ArrayList<SellingBookData> bookList = SellingDataOperator.Books.lookupDataByRoomName(GlobalSetting.dataOpenHelper, conferenceRoomAndFilesXmlParser.RoomName);

								// books whose version differs from the online one.
								if(webBookList!=null && bookList!=null) {
									String urlName = "";
									String version = "";
									// The list is rebuilt for every check, so books found earlier
									// do not linger.
									if(needUpdatedBookList!=null){
										needUpdatedBookList.clear();
									}

									needUpdatedBookList = new ArrayList<>();
									// For each web entry, urlName is the last path segment of
									// eBookUrl without its extension, so ".../files/report.pdf"
									// gives "report". An entry lacking a key keeps the value left
									// by the entry before it.
									for (int i = 0; i < webBookList.size(); i++) {
										for (String key : webBookList.get(i).keySet()) {
											if (key.equals("eBookUrl")) {
												urlName = webBookList.get(i).get(key).toString().substring(webBookList.get(i).get(key).toString().lastIndexOf(File.separator) + 1);
												urlName = urlName.substring(0, urlName.lastIndexOf("."));
											}
											if (key.equals("Version")) {
												version = webBookList.get(i).get(key).toString();
											}

										}

										for (int j = 0; j < bookList.size(); j++) {
											// The local book's folder name is compared with
											// urlName. A matching name with a different version
											// marks the local book as needing an update.
											String localFileUrl = bookList.get(j).getFilePath().substring(bookList.get(j).getFilePath().lastIndexOf(File.separator) + 1);
											if (urlName.equals(localFileUrl) && !version.equals(bookList.get(j).getVersion())) {
												needUpdatedBookList.add(bookList.get(j));
											}
										}
									}

									// The view is built on the main thread and only when at least
									// one book differs.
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

		// Runs after the bookcase exists, so an import shows its dialog over it.
		offerZipImport();

		// Lets the import helper act on whatever file the app was opened with.
		ImportingBookOperation.determineAppOpeningReason(getIntent(), this);
	}

	/**
	 * Offers the book archives (.zip) in Config.ZipRootDirectoryPath for import into this
	 * bookcase (dialog 1); an archive whose book is on the shelf replaces it.
	 */
	private void offerZipImport() {
		// listFiles gives null when the folder is missing; the loop's check then skips the scan.
		File[] zips = new File(Config.ZipRootDirectoryPath).listFiles();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; zips != null && i < zips.length; i++) {
			// Only plain files ending in ".zip", matched without regard to case, are offered.
			if (zips[i].isFile() && zips[i].getName().toLowerCase(Locale.US).endsWith(".zip"))
				paths.add(zips[i].getAbsolutePath());
		}
		// Nothing is offered without archives or without a bookcase folder to unpack into.
		if (paths.size() == 0 || RootDirectory == null)
			return;
		pathList = paths.toArray(new String[paths.size()]);
		fileItem = new CharSequence[pathList.length];
		selected = new boolean[pathList.length];
		df.clear();
		for (int i = 0; i < pathList.length; i++) {
			String name = new File(pathList[i]).getName();
			// The ".zip" suffix is cut off to get the book name shown, so "Book1.zip" shows as
			// "Book1".
			fileItem[i] = name.substring(0, name.length() - ".zip".length());
			// When a folder of that name already exists, df maps the dialog row to it. The OK
			// handler hands those paths to the unzipper to be deleted.
			File book = new File(RootDirectory, fileItem[i].toString());
			if (book.exists())
				df.put(i, book.getAbsolutePath());
		}
		unipper = new Unzipper(activity, RootDirectory.getAbsolutePath());
		// Shows dialog 1, which onCreateDialog builds from the arrays filled here.
		showDialog(MUTI_CHOICE_DIALOG);
	}
	
	private void setDecryptAESKey() {
		// load cipherKey from SharedPreferences
		SharedPreferences sp = activity.getSharedPreferences(
				Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// A non-empty saved key is used as is. Otherwise CipherUtility obtains one, given the
		// Handler and the preferences to work with.
		if (sp.contains("cipherKey")
				&& sp.getString("cipherKey", "").length() != 0) {
			Log.d("FliperBookCase", "cipherKey is exist.");
			Config.AESKey = sp.getString("cipherKey", "");
		} else {
			Log.d("FliperBookCase", "cipherKey not exist.");
			CipherUtility util = new CipherUtility();
			util.setAESKeyRunnable(loadingThread, sp);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DebugMessage.functionLog("FliperBookCase", "onNewIntent");
		// The activity restarts itself, passing along the path of the shared or opened file.
		Intent i = new Intent();
	    String filePath = null;
	    Bundle extras = intent.getExtras();
		// A path passed by the app itself comes first. Otherwise a shared stream is tried, then
		// the intent's data URI, turned into a file path.
		if (intent.getExtras() != null && intent.getExtras().containsKey("importedFilePath")) {
	        filePath = intent.getExtras().getString("importedFilePath");
		} else {
	        Uri uri = null;
	        if(extras!=null) { uri = (Uri) extras.get(Intent.EXTRA_STREAM); }

	        if(uri==null) { uri = intent.getData(); }
	        if(uri!=null) {
	        	filePath = FileOperation.getRealPathFromURI(activity, uri);
	        }
		}
        // Only paths longer than 11 characters are passed on as "uri".
        if(filePath!=null && filePath.length()>11) {
            Log.d("FliperBookCase", "onNewIntent uri = "+filePath);
            i.putExtra("uri", filePath);
        }
		i.setClass(FliperBookCase.this, FliperBookCase.class);
		finish();
		startActivity(i);
	}

	/* restore the saved download queue */
	private void reBuildDownloadQueue() {
		DebugMessage.functionLog("FliperBookCase", "reBuildDownloadQueue");

		SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// Entries have the form "position;url;category;offset;total", written by onDestroy.
		if (sp.contains("DownloadQueue")) {
			Set<String> downloadQueueSet = sp.getStringSet("DownloadQueue", new HashSet<String>());
			Log.d("FliperBookCase", "SharedPreferences.downloadQueueSet.size = "+downloadQueueSet.size());
			if (downloadQueueSet.size() != 0) {
				// The saved entries are used only when the in-memory queue is empty, meaning the
				// process started fresh.
				if (DownloadQueue.downloadURLQueue == null || DownloadQueue.downloadURLQueue.size() == 0) {
					DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
			        DownLoader downloader = new DownLoader(activity);
			        Iterator<String> iterator = downloadQueueSet.iterator();
			        ArrayList<String> queueDataStrList = new ArrayList<String>();
			        while (iterator.hasNext()) {
			        	String queueDataStr = iterator.next();
			        	queueDataStrList.add(queueDataStr);
			        }
			        // A HashSet has no order, so entries are added in reverse of its iteration
			        // order; the saved position field is not read.
			        for (int i = queueDataStrList.size()-1; i >= 0; i--) {
			        	String queueDataStr = queueDataStrList.get(i);
			        	String[] queueData = queueDataStr.split(";");
			        	Log.d("FliperBookCase", "queueData = "+queueDataStr);
			        	// Entries with fewer than five fields are skipped.
			        	if (queueData.length < 5) {
			        		continue;
			        	}
			        	try {
			        		// filter complete download book
							if ( Integer.parseInt(queueData[3]) == Integer.parseInt(queueData[4]) && (Integer.parseInt(queueData[3])>0) ) {
								continue;
							}
				        	// The record is rebuilt from the saved URL and category folder.
				        	DownloadingBook book = new DownloadingBook(queueData[1], queueData[2], "");
				        	// The thread carries the saved offset and total, so the download can
				        	// go on from there.
				        	DownLoader.MyDownloadThread thread = downloader.new MyDownloadThread(Integer.parseInt(queueData[3]), Integer.parseInt(queueData[4]), book.getUrlPath());
				        	book.setDownloadThread(thread);
							DownloadQueue.downloadURLQueue.add(book);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
			        }
				} else {
					// The queue is still live in this process: onDestroy paused its downloads when
					// the bookcase was left, so they are asked for again and go on in turn.
					for (DownloadingBook book : new ArrayList<DownloadingBook>(DownloadQueue.downloadURLQueue)) {
						new DownLoader(activity, book.getUrlPath()).downloadToSDCard(true, true, ImportingBookOperation.getExtension(book.getUrlPath()));
					}
				}
			} else {
				Log.d("FliperBookCase", "FliperBookCase.reBuildDownloadQueue -> downloadQueueSet.size = 0.");
				return;
			}
		} else {
			Log.d("FliperBookCase", "FliperBookCase.reBuildDownloadQueue -> SharedPreferences not contains DownloadQueue.");
			return;
		}
		// The saved key is removed once it has been used, so the same entries are not restored
		// twice; the early returns above leave it untouched.
		SharedPreferences.Editor spEd = sp.edit();
		spEd.remove("DownloadQueue");
		spEd.commit();
	}

	private void initialLCdecrypt() {
		// Reads the cipher layer's play list and only logs three tab-separated fields per line. A
		// line with fewer fields throws NoSuchElementException, which the catch turns into an
		// error log, ending the read.
		InputStream in = Config.lcde.get_path_content_inputstream("play-list.txt");
		if (in == null) {
			Log.i("FliperBookCase", "play-list.txt not found");
		} else {
			try {
				DataInputStream inputStream = new DataInputStream(in);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
                StringTokenizer tok;
				while ((line = reader.readLine()) != null) {
					tok = new StringTokenizer(line, "\t");
					Log.i("FliperBookCase", "title:"+tok.nextToken()+" cover_jpg:"+tok.nextToken()+" singer:"+tok.nextToken());
				}
				inputStream.close();
			} catch (Exception e) {
				Log.e("FliperBookCase", "Error: " + e.getMessage());
			}
		}
	}

	public void deleteAllBooks(){
		DebugMessage.functionLog("FliperBookCase", "deleteAllBooks");
		// Clear deleted book from download queue.
		SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.remove("DownloadQueue");
		spEd.commit();

		SellingDataOperator.Books.truncate(GlobalSetting.dataOpenHelper);
		SellingDataOperator.Category.truncate(GlobalSetting.dataOpenHelper);
		if (DownloadQueue.downloadURLQueue != null)
			DownloadQueue.downloadURLQueue.clear();
		FileOperation.delFolder(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// After a Dropbox sign-in the token and user ID come from the Dropbox Auth helper. They
		// are saved only when missing or changed, so a saved token is not replaced.
		if(signinType.equals("dropbox")){
			SharedPreferences mPrefs = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
			String accessToken = mPrefs.getString("dropboxAccessToken", null);
			if (accessToken == null) {
				accessToken = Auth.getOAuth2Token();
				if (accessToken != null) {
					mPrefs.edit().putString("dropboxAccessToken", accessToken).apply();
				}
			}
			String uid = Auth.getUid();
			String savedUid = mPrefs.getString("dropboxUserID", null);
			if (uid != null && !uid.equals(savedUid)) {
				mPrefs.edit().putString("dropboxUserID", uid).apply();
			}
			//Token is ok
			if(accessToken != null && GlobalSetting.currentActivity instanceof DropboxSignInActivity){
				ToastMsg msg = new ToastMsg(activity, "完成雲端硬碟綁定");
			}
		} 
		
		GlobalSetting.currentActivity = this;
	}
	
	@Override
	public void onPause() {
		Log.d("FliperBookCase", "onPause");
		// Cleared so helpers do not treat a paused bookcase as the active screen.
		GlobalSetting.currentActivity = null;
		// Saved so the next onCreate starts in the same view mode.
		Config.BookCaseCategoryState = categoryState;
		if(unipper!=null){
			if(unipper.progressDialog!=null)
				unipper.progressDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.d("FliperBookCase", "onDestroy");
		FliperBookCase.IsGoEzB_BookCase = false;

		SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		// save ongoing download books
		if (Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading) {
			Log.d("FliperBookCase", "Offset download is enable.");
			if (DownloadQueue.downloadURLQueue != null) {
				if (DownloadQueue.downloadURLQueue.size() > 0) {
					int downloadingPosition = -1;
					// The entry recorded as running is neither paused nor saved, and the bundle is
					// cleared after one use.
					if(offsetDownloadingBundle != null && offsetDownloadingBundle.containsKey("DownloadingQueuePosition")){
						downloadingPosition = offsetDownloadingBundle.getInt("DownloadingQueuePosition");
						offsetDownloadingBundle = null;
					}
					Set<String> downloadQueueSet = new HashSet<String>();
					for (int i = 0 ; i < DownloadQueue.downloadURLQueue.size() ; i++) {
						Thread dLThread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
						if (dLThread != null && dLThread instanceof DownLoader.MyDownloadThread) {
							if(i != downloadingPosition)
								((DownLoader.MyDownloadThread) dLThread).pause();
						}
					}
					for (int i = 0 ; i < DownloadQueue.downloadURLQueue.size() ; i++) {
						if(i == downloadingPosition)
							continue;
						String categoryPath  = DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName();
						String urlPath = DownloadQueue.downloadURLQueue.get(i).getUrlPath();
						Thread dLThread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
						int dlOffset = 0;
						int dlTotal = 0;
						if (dLThread != null && dLThread instanceof DownLoader.MyDownloadThread) {
							DownLoader.MyDownloadThread queueDLThread = ((DownLoader.MyDownloadThread) dLThread);
							dlOffset = queueDLThread.getDownloadOffset();
							dlTotal = queueDLThread.getTotalSize();
						}
						// queuePosition;urlPath;categoryPath;dlOffset;dlTotal
						String downloadingStr = i + ";" + urlPath + ";" + categoryPath + ";" + dlOffset + ";" + dlTotal;
						Log.d("FliperBookCase", "paused queue data = "+downloadingStr);
						downloadQueueSet.add(downloadingStr);
					}
					spEd.putStringSet("DownloadQueue", downloadQueueSet);
					spEd.commit();
				} else {
					Log.d("FliperBookCase", "DownloadQueue is empty.");
					// An empty set is written when the queue is empty; reBuildDownloadQueue then
					// returns early.
					Set<String> downloadQueueSet = new HashSet<String>();
					spEd.putStringSet("DownloadQueue", downloadQueueSet);
					spEd.commit();
				}
			} else {
				Log.d("FliperBookCase", "DownloadQueue is null.");
			}
		} else {
			Log.d("FliperBookCase", "Offset download is disable.");
			// With resumable downloads off, any saved queue is dropped so it cannot be restored
			// later.
			if (sp.contains("DownloadQueue")) {
				spEd.remove("DownloadQueue");
				spEd.commit();
			}
		}

		if(pd!=null)
			pd.dismiss();

		super.onDestroy();
		// The time of leaving is saved with System.nanoTime(), which is only good for measuring
		// intervals.
		GlobalSetting.preStateTime = System.nanoTime();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the new-book view when it is showing, and stays on this screen.
			if (GlobalSetting.newBookV2 != null && GlobalSetting.newBookV2.getVisibility() == View.VISIBLE) {
				GlobalSetting.newBookV2.setVisibility(View.GONE);
				return true;
			}
			// A logged-in user's read counts are sent when counting is enabled, except in bag mode
			// and for one package name.
			if(!Config.isEBag && !getPackageName().equals("TWTalent.eBook") && GlobalSetting.isLogIn){
				if (Config.bookCountEnable) {
					new CountController(activity).clientServerWithoutResetLogin.start();
				}			
			}
			
			ImgObjDic.clear();
			((Activity) activity).setResult(-1);
			finish();
			System.gc();
			// When the intent supplied a return URL, it is opened with ACTION_VIEW after this
			// screen finishes; a failure to open it is ignored.
			if(returnUrl != null){
				Log.d("FliperBookCase", "onKeyDown in FliperBookCase returnUrl = "+returnUrl);
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(returnUrl));
					startActivity(i);
				} catch (Exception e) {
					
				}
			}
		
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("FliperBookCase", "onConfigurationChanged");
    	// The screen size is read again so the rebuild uses the new width for books per row.
    	Config.ScreenWidth = Utility.getScreenSize(activity)[0];
		Config.ScreenHeight = Utility.getScreenSize(activity)[1];
		
		if (Config.bookCaseNormalViewEnable){
			// The drag overlay is rebuilt so its size follows the new screen.
			if(movingBook != null){
				movingBook.removeAllViews();
				filperbookcase.removeView(movingBook);
				movingBook = null;
			}
			movingBook = new MovingBook(activity);
			filperbookcase.addView(movingBook);
			
		}
        
        // Rebuilds every page and the detail view from the current XmlList with no keyword.
        reBuildBookCase(false, "");
	}
	
	public void reFreshAllBook() {
		// Clears XmlList, then merges booklist.dat and the folder scan again and relinks. The
		// pages themselves are not rebuilt, so the page count stays the same.
		XmlList.clear();
		reloadAllBook();
		initialBook();
	}

	public void loadBookList(){
		// Three modes. The bookmark category reads its own list. Combined bag mode also loads the
		// bookmark list. All-search reads the root booklist.xml into XmlListBack instead of
		// bookList.
		if(Config.isEBagCombineEBook &&Config.isEBagInBookMark){
			bookList = new BookListXml(RootDirectory.toString() + "/booklist.dat");
			Log.d("eBagBookList", "isEBagInBookMark =>  BookList = new BookListXml("+RootDirectory.toString()+"/booklist.dat)");
		}else {
		// Here the bookmark list goes to MarkbookList, and the category logic below still runs.
		if(Config.isEBagCombineEBook && !Config.isEBagInBookMark){
			String Mark = Config.SDCardRoot+"/"+Config.ModifyRootDirectoryPath.toString()+"/"+Config.ElectronicBookmarks+"/booklist.dat";
			MarkbookList = new BookListXml(Mark);
			Log.d("eBagBookList", "BookList = new BookListXml("+Mark+")");
		}
		if(Config.isBookCategory){
			// All-search reads every book from the root booklist.xml into XmlListBack, which
			// buildSearchedBook searches; bookList is not reassigned here.
			if(isAllsearch){
				Log.d("FliperBookCase", "FliperBookCase.loadBookList isAllsearch = " + isAllsearch + ", load root xml(booklist.xml)");
				try {
					FileInputStream fis = new FileInputStream(Config.SDCardRoot.getAbsoluteFile()+"/"+Config.ModifyRootDirectoryPath+"/booklist.xml");
					SAXParserFactory spf = SAXParserFactory.newInstance();
			    	SAXParser sp = spf.newSAXParser();
			    	BookListSAXParser handler = new BookListSAXParser();
					sp.parse(fis, handler);
					ArrayList<HashMap<String, String>> data = handler.bookList;
					for(int i=0;i<data.size();i++){
						HashMap<String, String> map = data.get(i);
						BookCache.BookXmlData list_Data = new BookCache.BookXmlData();
						list_Data.FilePath = map.get("FilePath").toString();
						list_Data.BookName = map.get("BookName").toString();
						list_Data.Author = map.get("Author").toString();
						list_Data.Outline = map.get("Outline").toString();
						list_Data.Introduction = map.get("Introduction").toString();
						XmlListBack.add(list_Data);
						Log.d("FliperBookCase", "FliperBookCase.loadBookList backup path = " + list_Data.FilePath);
					}
					data.clear();
				} catch (ParserConfigurationException e) {
	                Log.e("FliperBookCase", "load isAllsearch booklist.xml failed. ParserConfigurationException\n" + e.toString());
				} catch (SAXException e) {
	                Log.e("FliperBookCase", "load isAllsearch booklist.xml failed. SAXException\n" + e.toString());
				} catch (IOException e) {
	                Log.e("FliperBookCase", "load isAllsearch booklist.xml failed. IOException\n" + e.toString());
				}
			} else {
				// A normal category reads booklist.dat in its own folder.
				bookList = new BookListXml(RootDirectory.toString() + "/booklist.dat");
			}
			Log.d("isBookCategory", "BookList:" + RootDirectory.toString() + "/booklist.dat");
		}else {
			bookList = new BookListXml(RootDirectory.toString() + "/booklist.dat");
			Log.d("0221", "loadBookList() BookList:" + RootDirectory.toString() + "/booklist.dat");
			Log.d("isBookCategory", "BookList:" + RootDirectory.toString() + "/booklist.dat");
		}
		}
	}
	
	public void changeBackgroundType() {
		try {
			// Works as a probe: when the type1 bar image is not among the assets, the background
			// is left unchanged.
			Config.assetManager.open("drawable"+File.separator+"bookcaseBg"+File.separator+"type1"+File.separator+"bar.jpg");
		} catch (IOException e) {
			return;
		}
		// The style number comes from preferences, default 1. Style 2 loads
		// "bookcaseBg/type2/bar.jpg", and each shelf row and the marquee switch their own images.
		int i = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).getInt("bookCaseBackgroundStyle", 1);
		topBarLayout.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseBg"+File.separator+"type"+Integer.toString(i)+File.separator+"bar.jpg")));
		for (int j = 0; j < Layrlist.size(); j++) {
			Layrlist.get(j).changeBackgroundType();
		}
		if (Config.isMarqueeEnable)
			marqueeLayout.changeBackgroundType();
	}
	
	public void reBuildBookCase(boolean reBuildBook, String bookCategoryName){
		Log.d("FliperBookCase", "reBuildBookCase");
		// Same sizing as buildBookCase, except that fliperEnable is ignored. Example: width 1080,
		// book height 200, gap 20 give 4 per row; 30 books give 8 rows and 30 / 32 = 0 with a
		// remainder, so 1 page.
		layerBookNum = Config.ScreenWidth/(bookCache.bookHeight+(bookCache.imageGap*2)); 
		prepareLayer = XmlList.size()/layerBookNum+1;
		if(prepareLayer<7){
			prepareLayer=7;
			    }
	    totalCase = XmlList.size()/(prepareLayer * layerBookNum);
		if(XmlList.size()%(prepareLayer * layerBookNum) != 0){
			totalCase=totalCase+1;
		}
		if(totalCase<1){
			totalCase=1;
		}
		
		// Layrlist is emptied and refilled by initialBookcase, page by page, so it holds
		// prepareLayer * totalCase rows in order. A slot's row is then counter / layerBookNum
		// across all pages.
		Layrlist.clear();
		if(Config.bookCaseNormalViewEnable) {
			flipper.removeAllViews();	
			for(int i=0; i<totalCase; i++){
				ScrollView scrollview = initialBookcase(bookCategoryName);
				flipper.addView(scrollview);
				scrollview.setOnTouchListener(new FlingBookCaseEventFunction(FliperBookCase.this.activity));
			}		
		}
		flipperDetail.removeAllViews();
		// The keyword and preview flag are passed on so the detail search bar and list show the
		// search.
		ScrollByBookImage = initialBookDetail(reBuildBook, bookCategoryName);
		RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pam.topMargin = logoBarHeight;		
		RelativeLayout relativeLayout = new RelativeLayout (FliperBookCase.this.activity);
		relativeLayout.addView(ScrollByBookImage, pam);
		flipperDetail.addView(relativeLayout);
		if(!Config.isEBag){
			// Resizes the bar pieces and centers the logo for the current width; two package names
			// use fixed offsets instead.
			if(logoBarParams!=null){logoBarParams.width = Config.ScreenWidth-leftWidth-rightWidth;}
			if(logoBarParams2!=null){logoBarParams2.leftMargin = Config.ScreenWidth-rightWidth;}
			
			if(logoParams!=null){
				if(this.getPackageName().equals("Tpesch.ebook")){
					logoParams.leftMargin = Config.ScreenWidth/2-46;
				}else if(this.getPackageName().equals("TWTalent.eBook")||this.getPackageName().equals("TWTalent.ebook")){
					logoParams.leftMargin = Config.ScreenWidth/2-73;
				}else{
					logoParams.leftMargin = Config.ScreenWidth/2-logoWidth/2;
				}
			}
		}
		// Relinks every book into the new rows, then reapplies the saved background style.
		initialBook();
		changeBackgroundType();
	}
	


		
	/**
	 * The back button text is placed at the left of the bar and finishes the bookcase through
	 * bookcasePopListener.
	 */
	private void initialBackButton(){
		TextView refreshButton = new TextView(activity);	
		refreshButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoBarHeight);
		mlp.leftMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
		refreshButton.setTextSize(barTitleTextSize);
		refreshButton.setTextColor(Color.WHITE);
		refreshButton.setText("＜返回");
		refreshButton.setOnClickListener(bookcasePopListener);//popup
		leftMarginButtonLinearLayout.addView(refreshButton,mlp);
	}

	
	private String getScreenLayout(){
		// Names the size class saved in Config; anything else gives "OTHER".
		if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			return "NORMAL";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
			return "SMALL";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			return "XLARGE";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
			return "LARGE";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED){
			return "UNDEFINED";
		}else{
			Log.d("FliperBookCase", "OTHER");
			return "OTHER";
		}
	}
	
	private String getScreenDpiType(){
		// Densities at or above XHIGH all report "XHIGH"; a value between the named ones reports
		// "OTHER".
		if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_DEFAULT){
			return "DEFAULT";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_HIGH){
			return "HIGH";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_LOW){
			return "LOW";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_MEDIUM){
			return "MEDIUM";
		}else if(Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XHIGH){
			return "XHIGH";
		}else{
			return "OTHER";
		}
	}
	
	private void initialTitleText(){
		textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, logoBarHeight);
		TextView titleText = new TextView(activity);
		titleText.setText(GlobalSetting.bookCaseTitleName);

		titleText.setTextSize(23.0F);
		titleText.setTextColor(Config.bookcaseTitleTextColor);
		titleText.setGravity(Gravity.CENTER);
		// A long press on the title shows platform, screen size class and density, for checking
		// the device setup.
		titleText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				
				new AlertDialog.Builder(activity)
					.setTitle(Config.StringsDic.containsKey("information")?Config.StringsDic.get("information"):"資訊")					
					.setMessage("PlatForm : "+Config.platForm.toString()+
							"\nScreenLayout : "+getScreenLayout()+
							"\nDpi : "+Config.device_screenLayoutDpi+
							"\nDpi Type : "+getScreenDpiType())
					.setPositiveButton(Config.StringsDic.get("okMsg"), null)
					.show();
				
				return true;
			}
		});
		topBarLayout.addView(titleText, textParams);
	}
	

	
	/** the bar button of the book editor's bookcase that makes a new book (createBookClick) */
	private void initialCreateBookButton() {
		TextView createButton = new TextView(activity);
		createButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams cparam = new LinearLayout.LayoutParams(createbuttonWidth, logoBarHeight);
		createButton.setTextSize(buttonTextSize);
		createButton.setTextColor(Color.WHITE);
		createButton.setText(Utility.getString("createBook", "新增書本"));
		createButton.setOnClickListener(createBookClick);
		leftMarginButtonLinearLayout.addView(createButton, cparam);
	}

	/** 新增書本: the page layouts (the folders of assets emptybook) to make the new book from */
	public View.OnClickListener createBookClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final ArrayList<String> layoutList = new ArrayList<String>();
			try {
				// a layout is a folder; some asset managers list the files in the folders as well
				for (String name : getAssets().list("emptybook")) {
					if (!layoutList.contains(name.split("/")[0]))
						layoutList.add(name.split("/")[0]);
				}
			} catch (IOException e) {
				Log.e("FliperBookCase", "createBookClick " + e.toString());
				return;
			}
			final String[] layouts = layoutList.toArray(new String[0]);
			new AlertDialog.Builder(activity)
				.setTitle(Utility.getString("chooseLayout", "選擇版面"))
				.setItems(layouts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen layout's folder name is passed to createBook.
						createBook(layouts[which]);
					}
				})
				.setNegativeButton(Utility.getString("cancelMsg", "取消"), null)
				.show();
		}
	};

	/** the bar button for cloudBinding (雲端硬碟的綁定), which the reader's note upload and download ask for */
	private void initialCloudBindingButton() {
		TextView cloudButton = new TextView(activity);
		cloudButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams cparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoBarHeight);
		cparam.rightMargin = (int) (10 * CheckDeviceLayout.scaledRatioByDpi());
		cloudButton.setTextSize(buttonTextSize);
		cloudButton.setTextColor(Color.WHITE);
		cloudButton.setText("雲端硬碟");
		cloudButton.setOnClickListener(cloudBinding);
		rightMarginButtonLinearLayout.addView(cloudButton, cparam);
	}

	private void initialCategoryButton() {		
		RelativeLayout categoryButton = new RelativeLayout(activity);
		categoryButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseButton"+File.separator+"category.png")));
		// A 32 by 32 button scaled by density, centered in the bar.
		LinearLayout.LayoutParams rparam=new LinearLayout.LayoutParams((int) (32 * CheckDeviceLayout.scaledRatioByDpi()), (int) (32 * CheckDeviceLayout.scaledRatioByDpi()));
		rparam.gravity=Gravity.CENTER_VERTICAL;
		rparam.rightMargin = (int) (5* CheckDeviceLayout.scaledRatioByDpi());
		categoryButton.setOnClickListener(EnterBookCategory);
		rightMarginButtonLinearLayout.addView(categoryButton,rparam);
	}
	
	private void initialGuideButton() {
		// The setup file is read once and kept in SettingView's static fields; its flipper setting
		// decides which page-turn flag is on, and the two are always opposite.
		if(SettingView.setup == null){SettingView.setup = new SetupFile();}
		if(SettingView.setupData == null){	SettingView.setupData = SettingView.setup.readFile();}
		if(!SettingView.setupData.bookFlipperEffectDefaultEnable){
			Log.d("FliperBookCase", "PageTurnEffectSmooth");
			Config.PageTurnEffectSmooth = true;
			Config.showPageTurnEffect = false;
		}else{
			Log.d("FliperBookCase", "showPageTurnEffect");
			Config.PageTurnEffectSmooth = false;
			Config.showPageTurnEffect = true;
		}
		// The settings view is built here so the guide button's long press can open it.
		settingView = new SettingView(FliperBookCase.this.activity);
		settingView.setParentLayout(filperbookcase);
		settingView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		settingView.paseFliperBookCase(FliperBookCase.this);

		RelativeLayout guideButton = new RelativeLayout(activity);
		guideButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseButton"+File.separator+"guide.png")));

		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (32 * CheckDeviceLayout.scaledRatioByDpi()), (int) (32 * CheckDeviceLayout.scaledRatioByDpi()));
		param.gravity=Gravity.CENTER_VERTICAL;
		param.rightMargin = (int) (10* CheckDeviceLayout.scaledRatioByDpi());
		rightMarginButtonLinearLayout.addView(guideButton, param);
		// A tap shows the guide; a long press opens the bookcase settings.
		guideButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				settingView.Setup.onClick(v);
				return true;
			}
		});
		guideButton.setOnClickListener(guideButtonClick);
		
	}
	
	private void initialBookStoreButton() {
		RelativeLayout bookStoreButton = new RelativeLayout(activity);
		bookStoreButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseButton"+File.separator+"bookStore.png")));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (32 * CheckDeviceLayout.scaledRatioByDpi()), (int) (32 * CheckDeviceLayout.scaledRatioByDpi()));
		param.gravity=Gravity.CENTER_VERTICAL;
		param.leftMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
		bookStoreButton.setOnClickListener(bookStoreListener);
		leftMarginButtonLinearLayout.addView(bookStoreButton, param);
	}
	

		
	private void buildBar()
	{	
		// The bar spans the full width at logoBarHeight and sits at the top of the root layout.
		topBarLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams layrllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, logoBarHeight);
		filperbookcase.addView(topBarLayout, layrllp);
		
		rightMarginButtonLinearLayout = new LinearLayout(activity);
		rightMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The right row hugs the right edge; the left row has no side rule, so it starts at the
		// left.
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rParams.rightMargin = 0;
		topBarLayout.addView(rightMarginButtonLinearLayout, rParams);
		
		leftMarginButtonLinearLayout = new LinearLayout(activity);
		leftMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		topBarLayout.addView(leftMarginButtonLinearLayout, lParams);
		
		// The bag layout draws the bar from three images and adds a title and, optionally, a
		// category spinner.
		if(Config.isEBag){
			//logo bar
			RelativeLayout.LayoutParams llp= new RelativeLayout.LayoutParams(leftWidth,logoBarHeight);
			leftLogobar= new ImageView(activity);
			leftLogobar.setBackgroundResource(Config.BookCaseTemplateList[0]);
			leftLogobar.setLayoutParams(llp); 
			filperbookcase.addView(leftLogobar);
			
			RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(Config.ScreenWidth-leftWidth-rightWidth, logoBarHeight);
			llp2.leftMargin =leftWidth;
			Logobar=new ImageView(activity);
			Logobar.setBackgroundResource(Config.BookCaseTemplateList[1]);
			Logobar.setLayoutParams(llp2);
			filperbookcase.addView(Logobar);
			//右邊鈕
			RelativeLayout.LayoutParams leftlp= new RelativeLayout.LayoutParams(rightWidth,logoBarHeight);
			leftlp.leftMargin = Config.ScreenWidth-rightWidth;
			rightLogobar= new ImageView(activity);
			rightLogobar.setBackgroundResource(Config.BookCaseTemplateList[2]);
			rightLogobar.setLayoutParams(leftlp);				  
			filperbookcase.addView(rightLogobar);
			//logo text
			RelativeLayout.LayoutParams logoBarParams = new RelativeLayout.LayoutParams(logoWidth,logoBarHeight);
			logoBarParams.topMargin = 2;
			logoBarParams.leftMargin= Config.ScreenWidth/2-logoWidth/2 -5;
			CaseTitle=new TextView(activity);
			CaseTitle.setText(Config.TargetBookcase);
			CaseTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			CaseTitle.setTextSize((int)(25*Config.WindowSizeRatio));
			CaseTitle.setTextColor(Config.BookCaseTemplateList[7]);
			CaseTitle.setLayoutParams(logoBarParams); 					  
			filperbookcase.addView(CaseTitle);
			//categoriesapaner
			if(Config.BookCaseComboBox==1){
				Log.d("EB","Config.BookCaseComboBox==1");
				categoriesapaner=new Spinner(activity);
				RelativeLayout.LayoutParams spinnerParams = null;
				if(Config.osVersion >= 11){
					   // On API 11 and above the spinner takes a sixth of the width, otherwise a
					   // quarter.
					   spinnerParams = new RelativeLayout.LayoutParams(Config.ScreenWidth/6, logoBarHeight-2);	   
					   spinnerParams.topMargin = 2;
				}else{
					   spinnerParams = new RelativeLayout.LayoutParams(Config.ScreenWidth/4, logoBarHeight-2);	   
					   spinnerParams.topMargin = 2;
				}
				spinnerParams.leftMargin = 10 ;
				categoriesapaner.setLayoutParams(spinnerParams);						
				filperbookcase.addView(categoriesapaner);
				categoriesapaner.setOnItemSelectedListener(spinnerListener);
				// Setting the selection lets the spinner listener load the default bookcase.
				categoriesapaner.setSelection(defaultBookCase);//預設書櫃
			}
		}
		
		if(!Config.isEBag){		
			// Button order: back, store and optionally create on the left; cloud, category and
			// guide on the right.
			initialTitleText();		

			initialBackButton();			//返回鈕     			
			initialBookStoreButton();		//書店鈕
			// The create-book button appears only for one package name or in store mode.
			if (Config.PackageName.equals("hamastars.ezbook") || IsGoEzB_BookCase)
				initialCreateBookButton();	//新增書本鈕
			initialCloudBindingButton();	//雲端硬碟綁定鈕
			initialCategoryButton();		//類別鈕	  
			initialGuideButton();			//用戶導覽鈕
			// The mode saved in the setup file wins over the value set in onCreate;
			// initialGuideButton must run first, since it loads that file.
			categoryState = SettingView.setupData.BookCaseCategoryState;
			setCategoryView();
			changeBackgroundType();
			// Both rows are raised above the title, which fills the whole bar width.
			rightMarginButtonLinearLayout.bringToFront();
			leftMarginButtonLinearLayout.bringToFront();
		}
	}
		
	public void buildBookCase(){
		// Example: width 1080, book height 200, gap 20 give 1080 / 240 = 4 per row.
		layerBookNum = Config.ScreenWidth/(bookCache.bookHeight+(bookCache.imageGap*2));
//層數	
		prepareLayer = XmlList.size()/layerBookNum+1;
		if(prepareLayer<7){ 
			prepareLayer=7;
		}
		
//書櫃數
		if(fliperEnable){
			totalCase = XmlList.size()/(7 * layerBookNum);		 
			if(XmlList.size()%(7 * layerBookNum) != 0){	totalCase=totalCase+1;}		
		}else{			
			totalCase = XmlList.size()/(prepareLayer * layerBookNum);		
			if(XmlList.size()%(prepareLayer * layerBookNum) != 0){totalCase=totalCase+1;}		
		}
		
		// At least one page is always built, even for an empty bookcase.
		if(totalCase<1){totalCase=1;}
		Log.d("FliperBookCase", "totalCase = "+totalCase);

		// Rebuilt in page order; initialBook relies on the row index counter / layerBookNum
		// matching this list.
		Layrlist.clear();
		if(Config.bookCaseNormalViewEnable) {
			flipper.removeAllViews();	
			for(int i=0;i<totalCase;i++){
				ScrollView scrollview = initialBookcase("");
				flipper.addView(scrollview);
				scrollview.setOnTouchListener(new FlingBookCaseEventFunction(FliperBookCase.this.activity));
			}		
		}
		flipperDetail.removeAllViews();
		// The detail view is built without a keyword, so a full build always shows the whole list.
		ScrollByBookImage = initialBookDetail(false, "");
		RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pam.topMargin = logoBarHeight;		
		RelativeLayout relativeLayout = new RelativeLayout (FliperBookCase.this.activity);
		relativeLayout.addView(ScrollByBookImage, pam);
		flipperDetail.addView(relativeLayout);
		
		initialBook();
		changeBackgroundType();

	}
	
	private void setWebPageUrl(){
		// With login at start and no web API, the store page is reached through the single sign-on
		// page. The account, the encoded password and the target page go into its query.
		if(Config.loginAtBegin) {
			if(!Config.isWebAPIEnabled) {
				String toUrl;
				
				if(Config.bookstoreUrl.equals("")) {
					toUrl = Config.HOST_URL+"PhoneWeb/BookBox.aspx";
				} else {
					toUrl = Config.bookstoreUrl;
				}
				GlobalSetting.bookCaseTitleName =Utility.getString("bookStoreMsg", "書店");
				Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"&ToURL="+toUrl;
				String dvStr = "";
				// The target starts 5 characters after "ToURL", the length of that word. If the
				// target already has a "?", the device flag joins with "&dv=", otherwise with
				// "?dv=". Phones send "aph", other devices "apa".
				if(Config.webpageUrl.indexOf("ToURL")!=-1){
					String param = Config.webpageUrl.substring(Config.webpageUrl.indexOf("ToURL")+5);
					if(param.indexOf("?")!=-1) {
						dvStr = "&dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					} else {
						dvStr = "?dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					}
				}else{
					if(Config.webpageUrl.indexOf("?")!=-1) {
						dvStr = "&dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					} else {
						dvStr = "?dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					}
				}
				
				Config.webpageUrl+=dvStr;
				
				// Wraps the URL in single sign-on only when it does not contain "singlesignon"
				// yet. One package name sends the password unencoded.
				if(Config.isSinglesignonEnable) {
					if(Config.PackageName.equals("ebook.chiying")) {
						if(!Config.webpageUrl.contains("singlesignon")) {
							Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+GlobalSetting.PassWord+"&ToURL="+Config.webpageUrl;
						}
					} else {
						if(!Config.webpageUrl.contains("singlesignon")) {
							Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"&ToURL="+Config.webpageUrl;
						}
					}
					
				}

				
				// Offset Download
				if(Config.isEnableOffsetDownload) {
					// Determine where is offset-download book in Queue
					if(!Config.isCreateTempDirectoryOnDownloading) {
						// Finds the first download whose thread is not paused and records it, so
						// onDestroy leaves it running while the store page is open.
						int offsetPosition = -1;
						if(DownloadQueue.downloadURLQueue!=null && DownloadQueue.downloadURLQueue.size()>0) {
							for(int i=0;i<DownloadQueue.downloadURLQueue.size();i++) {
								Thread downloadThread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
								if(downloadThread!=null) {
									if(downloadThread instanceof DownLoader.MyDownloadThread && !((DownLoader.MyDownloadThread)downloadThread).isPause()) {
										offsetPosition = i;
										break;
									}
								}
							}
						}
						if(offsetPosition>=0) {
							offsetDownloadingBundle = new Bundle();
							offsetDownloadingBundle.putInt("DownloadingQueuePosition", offsetPosition);
						}
					}
				}
				
			}
		} else {
			// Without login at start the plain store page is used: the configured URL, or
			// BookBox.aspx on the host when none is set.
			if(Config.bookstoreUrl.equals("")) {
				Config.webpageUrl  = Config.HOST_URL+"PhoneWeb/BookBox.aspx";
			} else {
				Config.webpageUrl = Config.bookstoreUrl;
			}
		}
		
		// Copies the URL to GlobalSetting for screens that read it there.
		if(Config.isUseGlobalSettingWebURL) {
			GlobalSetting.webURL = Config.webpageUrl;
		}
	}
	
	public void createBook(String layoutID)
	{
		DebugMessage.functionLog("FliperBookCase", "createBook");
		// The folder name "create" plus System.nanoTime() gives each new book its own folder in
		// this bookcase.
		String BookDirectory = "create" + System.nanoTime();
		BookDirectory = Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator + BookDirectory;

		// The resource folder is made with its parents, so the book folder is created too.
		File bookRatio34sample = new File(BookDirectory + File.separator + Config.ResourceDirectoryPath);
		if (bookRatio34sample.exists() == false)
			bookRatio34sample.mkdirs();

		// The two marker files mark the folder as an empty book and as an editable book; a failure
		// to create one is only logged.
		File BookNameTempFile = new File(BookDirectory + File.separator + Config.EmptyBook);
		if (BookNameTempFile.exists() == false)
		{
			try
			{
				BookNameTempFile.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("FliperBookCase", e.toString());
			}
		}

		File BookNameTempFile2 = new File(BookDirectory + File.separator + Config.isEditBook);
		if (BookNameTempFile2.exists() == false)
		{
			try
			{
				BookNameTempFile2.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("FliperBookCase", e.toString());
			}
		}

		// Starts the new book's metadata empty, with the current account as author.
		GlobalSetting.newBookName = "";
		GlobalSetting.newBookAuthor = GlobalSetting.Account;
		GlobalSetting.newBookPurpose = "";
		GlobalSetting.newBookIntroduction = "";
		String SDCardRoot = BookDirectory;
		Config.setTargetDirectoryPath(SDCardRoot);

		// The empty pages are copied before the reload, so the new folder is complete when it is
		// scanned.
		copyEmptyBook(BookDirectory, layoutID);

		((FliperBookCase) activity).loadBookList();
		((FliperBookCase) activity).reFreshAllBook();

		SellingBookData sellingData = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, BookDirectory);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The editor gets a book ID only when the row was found; otherwise the bundle is empty.
		if (sellingData != null)
			bundle.putInt("bookID", sellingData.getBookID());

		intent.putExtras(bundle);
		intent.setClass(this, Main.class);
		startActivity(intent);
	}

	private void copyEmptyBook(String BookDirectory, String layoutID)
	{
		// Writes the index with null, before the page images are copied.
		IndexCreator.saveIndexXML(null);

		try
		{
			// Image 01.jpg serves as both the title page and the home page, 02.jpg as the inner
			// page, and 03.jpg as the end page.
			String titleSource = "emptybook/" + layoutID + "/01.jpg";
			String innerSource = "emptybook/" + layoutID + "/02.jpg";
			String lastSource = "emptybook/" + layoutID + "/03.jpg";

			String titleTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "TitlePage.dat";
			copyFile(titleSource, titleTarget);
			String homeTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "HomePage.dat";
			copyFile(titleSource, homeTarget);
			String innerTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "InnerPage.dat";
			copyFile(innerSource, innerTarget);
			String LastTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "EndPage.dat";
			copyFile(lastSource, LastTarget);
		}
		catch (Exception e)
		{
			// A failed copy is only logged; the pages copied before it stay in place.
			Log.e("FliperBookCase", "copyEmptyBook = " + e.getMessage());
		}
	}

	private void copyFile(String assetPath, String Outpath) throws IOException
	{
		InputStream myInput;
		OutputStream myOutput;
		myInput = this.getAssets().open(assetPath);
		myOutput = new FileOutputStream(Outpath);
		// Copies the asset in 1 KB chunks until read() returns -1.
		byte[] b = new byte[1024];
		int length = myInput.read(b);
		while (length != -1)
		{
			myOutput.write(b, 0, length);
			length = myInput.read(b);
		}
		myInput.close();
		myOutput.flush();
		myOutput.close();
	}

	public void setConferenceView()
	{
		// State 0 lights the earlier-files button and state 1 the current-files button.
		if (GlobalSetting.conferenceBookCaseState == 0)
		{
			conferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("now_data_off.png")));
			preConferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("pre_data_on.png")));
		}
		else
		{
			conferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("now_data_on.png")));
			preConferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("pre_data_off.png")));
		}
	}

	private void startFliperBookCaseActivity()
	{
		// Starts a new bookcase and finishes this one, so it reloads with the changed conference
		// state.
		Intent intent = new Intent();
		intent.setClass(activity, FliperBookCase.class);
		activity.startActivity(intent);
		((Activity) activity).finish();
	}

	public void setCategoryView()
	{
		Log.d("FliperBookCase", "setCategoryView categoryState = " + categoryState);
		// 0 shows the detail flipper and hides the shelf; any other value does the opposite. The
		// bar icons are swapped only for bar version 1, when they exist.
		if (categoryState == 0)
		{
			if (Config.bookCaseBarVersion.equals("1"))
			{
				if (normalButton != null && detailButton != null)
				{
					normalButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("normaloff.png")));
					detailButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailon.png")));
				}
			}
			if (Config.bookCaseNormalViewEnable)
			{
				flipper.setVisibility(ViewFlipper.INVISIBLE);
			}
			flipperDetail.setVisibility(ViewFlipper.VISIBLE);
		}
		else
		{
			if (Config.bookCaseBarVersion.equals("1"))
			{
				if (normalButton != null && detailButton != null)
				{
					normalButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("normalon.png")));
					detailButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailoff.png")));
				}
			}
			flipperDetail.setVisibility(ViewFlipper.INVISIBLE);
			if (Config.bookCaseNormalViewEnable)
			{
				flipper.setVisibility(ViewFlipper.VISIBLE);
			}
		}
	}

	private Animation inFromRightAnimation()
	{
		// Slides in from one width to the right to its place over 500 ms, speeding up as it goes.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToRightAnimation()
	{
		// Slides from its place to one width to the left over 500 ms.
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}

	private Animation inFromLeftAnimation()
	{
		// Slides in from one width to the left to its place.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToLeftAnimation()
	{
		// Slides from its place to one width to the right.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private void preLoadBookList()
	{
		// Copies every entry of booklist.dat whose folder exists and is not in XmlList yet.
		// Entries whose folders are gone are removed from bookList.
		DebugMessage.informationLog("FliperBookCase", "preLoadBookList", "BookNumber:" + bookList.BookNumber());
		for (int y = 0; y < bookList.BookNumber(); ++y)
		{
			if (bookList.getBook(y) == null)
				continue;
			String tmpFilePath = bookList.getBook(y).FilePath;
			File book = new File(tmpFilePath);
			boolean isRepeat = false;
			if (book.exists())
			{
				for (int z = 0; z < XmlList.size(); ++z)
				{
					if (XmlList.get(z) == null || XmlList.get(z).FilePath == null)
						continue;

					// An exact, case-sensitive path comparison decides duplicates here.
					if (XmlList.get(z).FilePath.compareTo(tmpFilePath) == 0)
					{
						isRepeat = true;
						break;
					}
				}
				if (isRepeat)
					continue;

				appendBookToXmlList(tmpFilePath, bookList.getBook(y));
			}
			else
			{
				bookList.RemoveBookByFilePath(tmpFilePath);
			}
		}

	}

	private void reloadAllBook()
	{
		DebugMessage.functionLog("FliperBookCase", "reloadAllBook");
		DebugMessage.informationLog("FliperBookCase", "reloadAllBook", "usesimpleBookListXML is false");
		DebugMessage.informationLog("FliperBookCase", "reloadAllBook", "RootDirectory: " + RootDirectory.getAbsolutePath());
		// booklist.dat goes first, so its order comes before folders found only by the scan.
		preLoadBookList();
		if (RootDirectory.exists())
		{
			// Only subfolders count as books; plain files in the root are skipped.
			file = RootDirectory.listFiles();

			HashMap<Integer, BookCache.BookXmlData> tempbookMap = new HashMap<Integer, BookCache.BookXmlData>();
			int maxIndexBook = 0;

			if (file != null)
			{
				int y = 0;
				int z = 0;
				for (y = 0; y < file.length; y++)
				{
					String filePath = file[y].getAbsolutePath();
					if (file[y].isDirectory())
					{
						boolean isRepeat = false;
						for (z = 0; z < XmlList.size(); ++z)
						{
							if (XmlList.get(z).FilePath.compareTo(filePath) == 0)
							{
								isRepeat = true;
								break;
							}
						}

						if (isRepeat)
							continue;

						// A folder not in booklist.dat gets a new record with its metadata from
						// index.dat and index2.dat, and is appended to bookList.
						BookCache.BookXmlData bookXmlData = new BookCache.BookXmlData();
						bookXmlData.FilePath = filePath;
						addAllInformation(filePath + File.separator + "index.dat", bookXmlData);
						addAllInformationConference(filePath + File.separator + "index2.dat", bookXmlData);
						bookList.AppendBook(bookXmlData);

						// Placement: at the front with downloadPutFirst, by index2.dat position
						// when bookCasePositionByIndex is set, and otherwise at the end.
						if (Config.downloadPutFirst)
						{
							XmlList.add(0, bookXmlData);
						}
						else if (Config.bookCasePositionByIndex)
						{
							// Ordered by position later, once the highest index is known
							tempbookMap.put(bookXmlData.Position, bookXmlData);
							maxIndexBook = Math.max(bookXmlData.Position, maxIndexBook);
							Log.d("FliperBookCase", "bookXmlData.Position = " + bookXmlData.Position + "   max = " + maxIndexBook);
						}
						else
						{
							XmlList.add(bookXmlData);
						}
					}
				}

				if (Config.bookCasePositionByIndex)
				{
					// Positions are added in rising order and gaps are skipped. Positions {0, 2,
					// 5} are added as 0, 2, 5, and 1, 3 and 4 are only logged.
					for (int i = 0; i <= maxIndexBook; ++i)
					{
						try
						{
							if (tempbookMap.containsKey(i))
							{
								XmlList.add(tempbookMap.get(i));
								Log.d("FliperBookCase", "add to XmlList " + i + " " + tempbookMap.get(i).AttachName);
							}
							else
							{
								Log.d("FliperBookCase", "no " + i);
							}
						}
						catch (Exception e)
						{
							Log.e("FliperBookCase", e.toString());
						}
					}
				}
			}
			else
			{
				Log.d("FliperBookCase", "RootDirectory.listFiles() = null");
			}
		}

		XmlListBack.clear();
		// A shallow ArrayList copy: both lists share the same BookXmlData objects, so editing a
		// record through one changes it in the other.
		XmlListBack = (ArrayList<BookCache.BookXmlData>) XmlList.clone();
	}

	private File[] reverseFileList(File[] oldFileList)
	{
		// Returns a new array in reverse order; [a, b, c] becomes [c, b, a].
		File[] data = new File[oldFileList.length];
		for (int y = 0; y < oldFileList.length; y++)
		{
			data[y] = oldFileList[oldFileList.length - 1 - y];
		}
		return data;
	}

	public String appendBookToXmlList(String tmpFilePath, BookCache.BookXmlData bookXmlData)
	{
		// Appends the record and returns the path given, unchanged.
		DebugMessage.informationLog("FliperBookCase", "appendBookToXmlList", "book " + bookXmlData.FilePath + " add to XmlList");
		XmlList.add(bookXmlData);
		return tmpFilePath;
	}

	public void addAllInformation(String indexPath, BookCache.BookXmlData bookXmlData)
	{
		Log.d("BOOKLIST", "book " + bookXmlData.FilePath + " load info from index.dat");
		// Encrypted books are read through the cipher layer. The path after "mycp-data/" (10
		// characters) up to ".dat" gets ".xml", so ".../mycp-data/books/B1/index.dat" becomes
		// "books/B1/index.xml".
		if (Config.isLeadconnCipher)
		{
			// Encrypted books: the index is read as .xml through the cipher layer
			String path = indexPath.substring(indexPath.indexOf("mycp-data/") + 10, indexPath.indexOf(".dat")) + ".xml";
			Log.d("FliperBookCase", "path = " + path);
			try
			{
				InputStream in = Config.lcde.get_path_content_inputstream(path);
				SaxParser.parse(in, saxHandler);
				bookXmlData.BookName = saxHandler.getBookName();
				bookXmlData.Author = saxHandler.getBookAuthor();
				bookXmlData.Outline = saxHandler.getBookPurpose();
				bookXmlData.Introduction = saxHandler.getBookIntroduction();
				bookXmlData.IsBookMark = saxHandler.getIsBookMark();
			}
			catch (Exception e)
			{
				Log.e("FliperBookCase", "addAllInformation error " + e.toString() + "\npath = " + path);
			}

			return;
		}

		File indexDat = new File(indexPath);
		if (indexDat.exists())
		{
			try
			{
				// Parse errors are ignored, so the fields below take whatever the shared handler
				// holds after the attempt.
				SaxParser.parse(indexDat, saxHandler);

			}
			catch (SAXException e)
			{
			}
			catch (IOException e)
			{
			}

			bookXmlData.BookName = saxHandler.getBookName();
			bookXmlData.Author = saxHandler.getBookAuthor();
			bookXmlData.Outline = saxHandler.getBookPurpose();
			bookXmlData.Introduction = saxHandler.getBookIntroduction();
			bookXmlData.IsBookMark = saxHandler.getIsBookMark();
		}
		else
		{
			// Without index.dat the folder name becomes the book name, and the other fields are
			// empty.
			bookXmlData.BookName = bookXmlData.FilePath.substring(bookXmlData.FilePath.lastIndexOf("/") + 1, bookXmlData.FilePath.length());
			bookXmlData.Author = "";
			bookXmlData.Outline = "";
			bookXmlData.Introduction = "";
			bookXmlData.IsBookMark = false;
		}
	}

	public void addAllInformationConference(String indexPath, BookCache.BookXmlData bookXmlData)
	{
		Log.d("BOOKLIST", "book " + bookXmlData.FilePath + " load info from index2.dat");
		Log.d("BOOKLIST", "path = " + indexPath);
		// Fills the room, category, attachment name and position that reloadAllBook sorts by.
		// Without index2.dat the record keeps its defaults.
		File indexDat = new File(indexPath);
		if (indexDat.exists())
		{
			try
			{
				SaxParser.parse(indexDat, saxConferenceHandler);

			}
			catch (Exception e)
			{
				Log.d("BOOKLIST", "e = " + e.getMessage());
			}

			bookXmlData.RoomName = saxConferenceHandler.getRoomName();
			bookXmlData.CategoryName = saxConferenceHandler.getCategoryName();
			bookXmlData.AttachName = saxConferenceHandler.getAttachName();
			bookXmlData.Position = saxConferenceHandler.getPosition();
			Log.d("BOOKLIST", "bookXmlData.RoomName = " + bookXmlData.RoomName + "  bookXmlData.AttachName = " + bookXmlData.AttachName);
		}
		else
		{
			Log.d("BOOKLIST", "path = " + indexPath + "   not exist");
		}

	}
	
	public void initialBook()
	{
		DebugMessage.functionLog("FliperBookCase", "initialBook");
		// Every slot and detail entry is cleared first, since each book is linked again below.
		cleanAllBook();

		if(bookState == null)
			bookState = new HashMap<String, ImageView>();
		else
			bookState.clear();
		//Read a layer can be displayed number of books
		layerBookNum = Config.ScreenWidth / (bookCache.bookHeight + bookCache.imageGap * 2);
		// The queued downloads are merged into XmlList the same way as in initialDetailBooking,
		// before the slots are filled.
		if(XmlList == null)
			return;

		if(!Config.isCreateTempDirectoryOnDownloading && DownloadQueue.downloadURLQueue != null)
		{
			Log.d("FliperBookCase", "download queue size = " + DownloadQueue.downloadURLQueue.size());
			// Dragging stays off while anything is downloading, because slot indexes map to queue
			// entries.
			if(DownloadQueue.downloadURLQueue.size() > 0)
				bookMovable = false;
			for(int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++)
			{
				BookCache.BookXmlData bookXmlData = new BookCache.BookXmlData();
				SellingCategoryData currentCategory = SellingDataOperator.Category.getCategoryByCategoryFolderName(GlobalSetting.dataOpenHelper, DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
				String currentCategoryName = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();
				if(Config.isMeetingHub)
					bookXmlData.FilePath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + currentCategoryName + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
				else
				{
					bookXmlData.FilePath = Config.SDCardRoot + File.separator + Config.RootDirectoryPath.substring(0, Config.RootDirectoryPath.lastIndexOf(File.separator) + 1) + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName() + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
				}
				try {
					bookXmlData.FilePath = URLDecoder.decode(bookXmlData.FilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading queue current url path = " + DownloadQueue.downloadURLQueue.get(i).getUrlPath());
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading book path = " + bookXmlData.FilePath);
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading book category folder = " + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
				DebugMessage.informationLog("FliperBookCase", "initialBook", "current category folder = " + currentCategory.getFoldName());

				// Only downloads whose category folder matches the bookcase shown are added, and
				// only once per path (compared without regard to case).
				if(currentCategory.getFoldName().equalsIgnoreCase(currentCategoryName))
				{
					boolean isHaveBook = false;
					for(BookCache.BookXmlData bd : XmlList)
					{
						if(bd.FilePath.equalsIgnoreCase(bookXmlData.FilePath))
						{
							isHaveBook = true;
							break;
						}
					}
					if(!isHaveBook)
					{
						Log.d("FliperBookCase", "downloadPutFirst = " + Config.downloadPutFirst);
						if(Config.downloadPutFirst)
							XmlList.add(0, bookXmlData);
						else
							XmlList.add(bookXmlData);
					}
				}
			}
		}

		// New books are written to the database before linking, so the lookups below find a row
		// for each.
		if(Config.isNewtonkids == false)
		{
			writeBookIntoDataBase();
		}

		// slot of the last book placed; the first book the account may open takes slot 0
		int counter = -1;
		for(int i = 0; i < XmlList.size(); i++)
		{
			BookCache.BookXmlData book = XmlList.get(i);
			Boolean downstate = true;
			SellingBookData sb = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, book.FilePath);
			// With per-account books, a book shows only if its owner list, split on ";", holds the
			// current account or an empty entry. Owners "u1;u2" with account "u3" hide the book; a
			// book with no row shows.
			if(Config.isOpenBookWithAccountEnabled && !Config.isNewtonkids)
			{
				if(sb != null)
				{
					downstate = false;
					String[] owners = sb.getOwners().split(";");
					for(int j = 0; j < owners.length; j++)
					{
						if(owners[j].equals(GlobalSetting.Account) || owners[j].equals(""))
						{
							downstate = true;
							break;
						}
					}
				}
				else
					downstate = true;
				// only books the account may open take a slot
				if(downstate)
					counter++;
			}else
				counter = i;
			
				
			if(downstate)
			{
				// Slots run across all pages. Counter 9 at 4 per row goes to row 2, position 1.
				int rowABook = (counter) / layerBookNum;
				int whichView = (counter) % layerBookNum;
				boolean createLink = true;
				// The simplified bookcase links shelf slots only in shelf mode and detail entries
				// only in detail mode.
				if(isNewtonCase && categoryState != 1)
					createLink = false;
				if(Config.bookCaseNormalViewEnable && createLink)
				{
					if(Config.isCreateTempDirectoryOnDownloading)
					{
						Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
					}
					else if(DownloadQueue.downloadURLQueue != null)
					{
						if(Config.downloadPutFirst)
						{
							// Same pairing as initialDetailBooking: with downloadPutFirst, slot
							// counter belongs to queue item size-1-counter, and only such slots
							// get the live thread.
							if(counter < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getDownloadThread(), true, sb);
							else
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
						}
						else
						{
							// Appended downloads fill the last slots, so slot counter pairs with
							// queue item counter-(XmlList.size()-queueSize); earlier slots link
							// without a thread.
							if(counter < (XmlList.size() - DownloadQueue.downloadURLQueue.size()) || !DownloadQueue.downloadURLQueue.get(counter - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
							else 
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, DownloadQueue.downloadURLQueue.get(counter - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getDownloadThread(), true, sb);
						}
					}
					else
						Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
				}
				boolean loadDetail = true;
				if(isNewtonCase && categoryState != 0)
					loadDetail = false;
				if(loadDetail)
				{
					// Depends on the tree buildBookCase and reBuildBookCase attach:
					// RelativeLayout, ScrollView, LinearLayout, then the detail view.
					RelativeLayout detailParentLayout = (RelativeLayout)flipperDetail.getChildAt(0);
					ScrollView detailInnerScrollView = (ScrollView)detailParentLayout.getChildAt(0);
					LinearLayout allBookDetail = (LinearLayout)detailInnerScrollView.getChildAt(0);
					for(int j = 0; j < allBookDetail.getChildCount(); j++)
					{
						if(allBookDetail.getChildAt(j) instanceof BookCaseDetailView)
						{
							if(Config.isCreateTempDirectoryOnDownloading)
								((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
							else if(DownloadQueue.downloadURLQueue != null)
							{
								if(Config.downloadPutFirst)
								{
									if(counter < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getDownloadThread(), true);
									else
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
								}
								else
								{
									if(counter < (XmlList.size() - DownloadQueue.downloadURLQueue.size()) || !DownloadQueue.downloadURLQueue.get(counter - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
									else
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, DownloadQueue.downloadURLQueue.get(counter - (XmlList.size() - DownloadQueue.downloadURLQueue.size())).getDownloadThread(), true);
								}
							}
							else
								((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
						}
					}
				}
				else
				{
					Log.d("FliperBookCase", "isLoadingDetail = false.");
				}
			}
		}

		// Collects the server ID and modified time of every book with a database row, to ask the
		// server which books changed.
		List<HashMap<String,Object>> paramsList = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i< XmlList.size(); i++)
		{
			BookCache.BookXmlData book = XmlList.get(i);
			SellingBookData sb = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, book.FilePath);
			if(sb !=null)
			{
				try
				{
					// Converts the stored "yyyy/MM/dd HH:mm:ss" time into the server's form, with
					// a 'T', fraction digits and a zone offset. A time that fails to parse leaves
					// that book out.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
					SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ", Locale.TAIWAN);

					String outDate = sdf.format(sdf1.parse(sb.getModifyDate()));
					HashMap<String, Object> params = new HashMap<String,Object>();
					params.put("id", sb.getBookNetID());
					params.put("modifiedTime", outDate);
					paramsList.add(params);
				}
				catch (ParseException e)
				{
					DebugMessage.errorLog("FliperBookCase", "createLink", "ParseException: " + e.toString());
				}
			}
		}

		// Posts the list on a worker thread. The "update" array in the answer names each changed
		// book with its new file URL and cover URL.
		new Thread(new Runnable() {
			public void run()
			{
				String result = JSONOperation.postArray(Config.HOST_URL + "api/File/listEbookChange", paramsList);
				if(!result.equals(""))
				{
					try
					{
						JSONObject jso = new JSONObject(result);
						JSONArray ja = jso.getJSONArray ("update");
						if(ja.length() > 0)
						{
							for(int j=0; j < ja.length(); j++)
							{
								JSONObject jo = ja.getJSONObject(j);
								final SellingBookData book = SellingDataOperator.Books.getBookByBookNetID(GlobalSetting.dataOpenHelper, jo.getString("id") );
								if(book != null)
								{
									final String urlPath = jo.getString("unsafeUrl");
									final String coverUrlPath = jo.getString("coverUrl");
									((Activity)activity).runOnUiThread(new Runnable(){
										@Override
										public void run()
										{
											// Only books whose state icon is registered get the
											// redownload icon and a click handler.
											ImageView view = FliperBookCase.bookState.get(book.getBookNetID());
											if(view != null)
											{
												view.setVisibility(View.VISIBLE);
												Bitmap bmp = LoadAssetsImage.loadBitmap("book_redownload.png", Bitmap.Config.ARGB_8888);
												BitmapDrawable drawBitmap = new BitmapDrawable(null, bmp);
												view.setBackground(drawBitmap);

												view.setOnClickListener(new View.OnClickListener(){
													@Override
													public void onClick(View arg0)
													{
														AlertDialog.Builder bookDSIDialog = new AlertDialog.Builder(activity);
														// The dialog: "No" opens the present copy as it is;
														// "Yes" fetches the new file's path, deletes the
														// book and its notes, removes its database row and
														// queues the download again.
														bookDSIDialog.setMessage("是否更新?選是原本書籍的註記就會被覆蓋，選否則不更新保留原註記");
														bookDSIDialog.setNeutralButton("否", new DialogInterface.OnClickListener(){
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																OpenBookOperation.getSelf().startBook(activity, book.getFilePath());
															}
														});
														bookDSIDialog.setPositiveButton("是", new DialogInterface.OnClickListener(){
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																new Thread(new Runnable(){
																	@Override
																	public void run() {
																		String filePath = book.getFilePath();
																		String bookNetID = book.getBookNetID();
																		HttpClient hc = new HttpClient(urlPath);
																		// The HTTP answer is the path the download starts
																		// from; when it is null nothing is changed.
																		final String apaPath = hc.getResult();
																		
																		if(apaPath != null)
																		{	
																			// The notes are removed only after the book folder
																			// was deleted.
																			boolean isDeleted = BookEventFunction.deleteBook(filePath);
																			if(isDeleted){
																				BookEventFunction.deleteAPA(filePath);
																				
																				ArrayList<SellingBookData> sdbList = SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper);
																				// records are matched by full path or by file name
																				String fileName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
																				if(sdbList != null)
																				{
																					for(int c = 0; c < sdbList.size(); c++)
																					{
																						SellingBookData newSellingBookData = sdbList.get(c);
																						if(newSellingBookData.getFilePath().equals(filePath)){
																							SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, newSellingBookData.getBookID());
																							sdbList.remove(c);
																							break;
																						}else{
																							if(newSellingBookData.getFilePath().substring(newSellingBookData.getFilePath().lastIndexOf(File.separator) + 1).contains(fileName))
																							{	
																								if(newSellingBookData.getCategoryType().equals("AssignRead"))
																								{
																									newSellingBookData.setIsDownloaded("N");
																									SellingDataOperator.Books.update(GlobalSetting.dataOpenHelper, newSellingBookData);
																									break;
																								}else{
																									SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, newSellingBookData.getBookID());
																									sdbList.remove(c);
																									break;
																								}
																							}	
																						}	
																					}
																				}

																				((Activity)activity).runOnUiThread(new Runnable() 
																				{
																					public void run() 
																					{
																						// Queued and started on the main thread, with
																						// resuming used when resumable downloads write to
																						// the final folders.
																						DownLoader loader = new DownLoader(activity, apaPath);
																						ImportingBookOperation.insertIntoDownloadingQueue(apaPath, GlobalSetting.latestSelectedBookCaseCategoryID, activity, "", coverUrlPath, bookNetID);
																						String extension = ImportingBookOperation.getExtension(apaPath);
																						loader.downloadToSDCard(true, Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading, extension);
																					}
																				});
																			}
										
																		}
																	}
																}).start();
															}
														});
														bookDSIDialog.show();
													}
												});
											}
										}
									});
								}	
							}
						}	
					}
					catch (JSONException e)
					{
						DebugMessage.errorLog("FliperBookCase", "initialBook", "JSONException: " + e.toString());
					}
				}
			}
		}).start();

		// The simplified bookcase hides the dialog that initialDetailBooking may have shown.
		if(isNewtonCase && pd.isShowing())
			loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
	}
	
	/* 寫入DB圖書 */
	private void writeBookIntoDataBase() {
		DebugMessage.functionLog("FliperBookCase", "writeBookIntoDataBase");
		
		/* 寫入資料庫 */
		for (int x = 0; x < XmlList.size(); x++) {
			BookCache.BookXmlData test = XmlList.get(x);
			// Books are keyed by folder name; a folder already present under that name is not
			// inserted again.
			String tmpBookFileID = test.FilePath.substring(test.FilePath.lastIndexOf(File.separator) + 1);

			if(SellingDataOperator.Books.getBookByBookFileName(GlobalSetting.dataOpenHelper, tmpBookFileID) == null){
				DebugMessage.informationLog("FliperBookCase", "writeBookIntoDataBase", "新增書本(" + test.BookName + ")到資料庫");
				SellingCategoryData category = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, 
						GlobalSetting.latestSelectedBookCaseCategoryID);

				Date now = new Date();
				// The new ID is the current time in milliseconds modulo 100000, so it ranges from
				// 0 to 99999.
				int tmpBookID = (int)(now.getTime() % 100000);
				SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
				String tmpDate = timeformat.format(now);

				/*
				 * 處理CD庫中Temp顯示的書籍ID
				 */
				if(GlobalSetting.dataID2FileID != null){
					// A waiting ID for this folder name replaces the folder name as the file ID
					// and is removed, so it is used once.
					if(GlobalSetting.dataID2FileID.containsKey(tmpBookFileID)){
						String tmpAID = GlobalSetting.dataID2FileID.get(tmpBookFileID);

						GlobalSetting.dataID2FileID.remove(tmpBookFileID);
						tmpBookFileID = tmpAID;
					}
				}//end if

				// The book's position in XmlList becomes its order, and it is filed under the
				// selected category.
				SellingBookData newData = new SellingBookData(tmpBookID, 
						tmpBookFileID, 
						category.getCategoryID(), 
						category.getCateType(), 
						test.BookName, 
						test.Cover, 
						tmpDate,
						x, 
						test.Author, 
						test.Outline, 
						test.Introduction, 
						test.FilePath, "0", GlobalSetting.Account, test.RoomName, test.AttachName, test.IsBookMark, "Y", "N", "1", test.expiredDate, "");

				SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, newData);
			}

		}
	}

	public void initialBook(int from, int to) {
		// Arguments may come in either order; they are swapped so from <= to.
		if (from > to) {
			int tmp = to;
			to = from;
			from = tmp;
		}
		Log.d("bookPositionChange", from + " to " + to);
		cleanBookBetweenTwoPosition(from, to);

		// Relinks whole rows from from's row through to's row. With 4 per row, from 5 and to 9:
		// rows 1 to 2, indexes 4 to 11, capped at XmlList.size().
		int fromLayer = from / layerBookNum;
		int toLayer = to / layerBookNum + 1;
		toLayer = (toLayer * layerBookNum < XmlList.size()) ? toLayer
				* layerBookNum : XmlList.size();
		for (int i = fromLayer * layerBookNum; i < toLayer; i++) {
			BookCache.BookXmlData test = XmlList.get(i);
			// Links without download threads and without a database row.
			Layrlist.get(i / layerBookNum).createLink(test, i % layerBookNum,
					bookMovable, bookLongClickable, null, false, null);
		}// for

		// The detail list was cleared by cleanBookBetweenTwoPosition, so every book is appended
		// again here.
		LinearLayout linearDetailLayout = (LinearLayout) ((ScrollView) ((RelativeLayout) flipperDetail
				.getChildAt(0)).getChildAt(0)).getChildAt(0);

		for (int i = 0; i < XmlList.size(); i++) {
			BookCache.BookXmlData test = XmlList.get(i);
			for (int j = 0; j < linearDetailLayout.getChildCount(); j++) {
				if (!(linearDetailLayout.getChildAt(j) instanceof BookCaseDetailView)) {

				} else {
					((BookCaseDetailView) linearDetailLayout.getChildAt(j))
							.appendBook(test, bookLongClickable, null, false);
				}// else
			}// for
		}// for
	}// initialBook

	public boolean isBookExist(String FilePath) {
		// Only checks that the path exists.
		File tmpFile = new File(FilePath);
		return tmpFile.exists();
	}

	public void cleanAllBook() {
		Log.d("FliperBookCase", "cleanAllBook");
		// Clears every row of every page.
		for (int i = 0; i < Layrlist.size(); i++) {
			Layrlist.get(i).CleanBook();
		}

		
		// Before the first build the detail tree is missing or incomplete; each level is checked
		// so the clean just stops.
		RelativeLayout mainLayout = (RelativeLayout)flipperDetail.getChildAt(0);
		if(mainLayout == null)
			return;
		
		
		ScrollView scrollView = (ScrollView)mainLayout.getChildAt(0);
		if(scrollView == null) 
			return;
		
		LinearLayout linearDetailLayout = (LinearLayout) (scrollView).getChildAt(0);
		if(linearDetailLayout == null)
			return;
		
		for (int j = 0; j < linearDetailLayout.getChildCount(); j++) {
			if (linearDetailLayout.getChildAt(j) instanceof BookCaseDetailView) {

				((BookCaseDetailView) linearDetailLayout.getChildAt(j))
						.clearAll();
			}// if
		}
	}

	private void cleanBookBetweenTwoPosition(int from, int to) {
		// Clears from from's slot to to's slot. With 4 per row, from 5 and to 9 clear row 1 from
		// slot 1 to its last child and row 2 from slot 0 to slot 1.
		int fromLayer = from / layerBookNum;
		int toLayer = to / layerBookNum;
		int fromChild = from % layerBookNum;
		int toChild = to % layerBookNum;

		if (fromLayer == toLayer) {
			Layrlist.get(fromLayer).CleanBook(fromChild, toChild);
		} else {
			for (int i = fromLayer; i <= toLayer; i++) {
				if (i == fromLayer)
					Layrlist.get(i).CleanBook(fromChild,
							Layrlist.get(i).getChildCount() - 1);
				else if (i == toLayer)
					Layrlist.get(i).CleanBook(0, toChild);
				else
					Layrlist.get(i).CleanBook(0,
							Layrlist.get(i).getChildCount() - 1);

			}
		}

		LinearLayout linearDetailLayout = (LinearLayout) ((ScrollView) ((RelativeLayout) flipperDetail
				.getChildAt(0)).getChildAt(0)).getChildAt(0);

		// The detail list is cleared as a whole, not by range.
		for (int i = 0; i < linearDetailLayout.getChildCount(); i++) {
			if (!(linearDetailLayout.getChildAt(i) instanceof BookCaseDetailView)) {

			} else {
				((BookCaseDetailView) linearDetailLayout.getChildAt(i))
						.clearAll();
			}// else

		}// for

	}

	/* create BookCase */
	public ScrollView initialBookcase(String SearchingBookName) {
		
		// One shelf page: optional marquee, optional search bar, then prepareLayer rows stacked
		// beneath them.
		ScrollView mScrollview = new ScrollView(activity);
		mScrollview.setHorizontalFadingEdgeEnabled(false);

		RelativeLayout layout = new RelativeLayout(activity);
		marqueeParamsHeight = 0;
		searchBarParamsHeight = 0;

		if (Config.isMarqueeEnable) {
			// A marquee forces the shared layerHeight to 210 for this and every later page.
			layerHeight = 210;
			marqueeParamsHeight = 91;
			marqueeLayout = new MarqueeLayer(activity);
			marqueeLayout.initial(Config.ScreenWidth, marqueeParamsHeight,
					scaledRatio);
			marqueeLayout.setPosition(0, logoBarHeight);
			layout.addView(marqueeLayout);
		}

		if (Config.isSearchEnable) {
			bookcaseSearchBarLayout = new SearchBar(activity, this,
					logoBarHeight + marqueeParamsHeight,
					SearchBar.BackgroundType.BOOK_CASE, isAllsearch);
			bookcaseSearchBarLayout.setParentBookCase( this);
			bookcaseSearchBarLayout.setKeyword(SearchingBookName);
			bookcaseSearchBarLayout.detectingClearButtonVisibility();
			searchBarParamsHeight = bookcaseSearchBarLayout
					.getContainerLayoutHeight();
			Log.d("FilperBookCase", "searchBarParamsHeight = "
					+ searchBarParamsHeight);
			layout.addView(bookcaseSearchBarLayout);
		}

		for (int i = 0; i < prepareLayer; i++) {
			BookCaseLayer layout_child = new BookCaseLayer(activity);
			// Each new row is appended to Layrlist, which gives the global row numbering
			// initialBook uses.
			Layrlist.add(layout_child);

			layout_child.initial(Config.ScreenWidth, layerHeight, layerBookNum,
					scaledRatio);
			layout_child.setParentFliperBookCase(FliperBookCase.this);
			layout.addView(layout_child);
			// Row i sits at i * layerHeight below the bar, marquee and search bar. With
			// layerHeight 260, bar 64 and neither of the others, row 2 sits at 584.
			layout_child.setPosition(0, i * (layerHeight) + logoBarHeight
					+ marqueeParamsHeight + searchBarParamsHeight);
		}

		mScrollview.addView(layout);

		return mScrollview;
	}

	private void initialBookCaseLayerNumber(ArrayList<BookCaseLayer> layers) {
		Log.d("FliperBookCase", "initialBookCaseLayerNumber start.");
		
		/* 取得編號  */  
		Bitmap tmpbitmap = LoadAssetsImage.loadBitmap("bookCaseLayerNumber.png", Bitmap.Config.RGB_565);
		// The badge size is the image size times scaledRatio; one parameter object serves every
		// badge.
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams((int) (tmpbitmap.getWidth() * scaledRatio), (int) (tmpbitmap.getHeight() * scaledRatio));
		backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backgroundParams.leftMargin = (int) (5 * scaledRatio);
		
		RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		numberParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		int layerNumber = 1;
		for(BookCaseLayer bkl : layers){
			RelativeLayout tmpBackground = new RelativeLayout(activity);
			tmpBackground.setLayoutParams(backgroundParams);
			tmpBackground.setBackground(new BitmapDrawable(null, tmpbitmap));
			
			TextView tmpNumber = new TextView(activity);
			// The row number is padded to four digits with zeros, so 7 shows as "0007".
			tmpNumber.setText(String.format("%4s", String.valueOf(layerNumber)).replace(' ', '0'));
			tmpNumber.setTextColor(Color.WHITE);
			tmpNumber.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
			tmpNumber.setLayoutParams(numberParams);
			
			tmpBackground.addView(tmpNumber);
			
			bkl.addView(tmpBackground);
			layerNumber ++;
		}
		Log.d("FliperBookCase", "initialBookCaseLayerNumber end.");
	}
	
	/* create BookDetail */
	public ScrollView initialBookDetail(boolean isPreview, String SearchingBookName) {
		// Builds the tree that cleanAllBook and initialBook walk: ScrollView, a vertical
		// LinearLayout, then the optional search bar and the BookCaseDetailView.
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		ScrollView scrollView = new ScrollView(activity);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(mParams);

		if (Config.isSearchEnable) {
			
			detailSearchBarLayout = new SearchBar(activity, this, 0,
					SearchBar.BackgroundType.DETAIL_VIEW, isAllsearch);
			detailSearchBarLayout.setParentBookCase(this);
			detailSearchBarLayout.setKeyword(SearchingBookName);
			detailSearchBarLayout.detectingClearButtonVisibility();
			searchBarParamsHeight = detailSearchBarLayout
					.getContainerLayoutHeight();
			Log.d("FliperBookCase", "logoBarHeight is " + logoBarHeight);

			linearLayout.addView(detailSearchBarLayout);
		}

		// The view gets the screen size, preview flag, keyword and the four display switches.
		bookcaseDetailLayout = new BookCaseDetailView(activity, scrollView,
				Config.ScreenWidth, Config.ScreenHeight, 0, isPreview, SearchingBookName, isNewtonCase, isShowAuthor,
				isShowBookName, isShowOutline, isShowIntroContent);
		bookcaseDetailLayout.setParentFliperBookCase(this);
		linearLayout.addView(bookcaseDetailLayout);
		scrollView.addView(linearLayout);

		// The background comes from the bag template, or from one of two asset images depending on
		// the build.
		if (Config.isEBag){
			scrollView.setBackgroundResource(Config.BookCaseTemplateList[6]); 
		} else {
			if (Config.isExecutiveYuan || Config.isControlYuan) {
				scrollView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcasedetailbg.png")));

			} else {
				scrollView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailbg.png")));
			}
		}

		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		return scrollView;

	}// initial BookDetail

	public void FlingNext() {
		// Does nothing with one page or on the last page; there is no wrapping.
		if (totalCase == 1)
			return;

		int to_child = currentCase + 1;
		if (to_child == totalCase)
			return;

		// The next page is scrolled to the current page's position, so the rows stay aligned while
		// it slides in.
		flipper.getChildAt(currentCase).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.getChildAt(to_child).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToRightAnimation());
		flipper.showNext();

		currentCase = to_child;
	}// flingNext

	/**
	 * Does nothing with one page or on the first page.
	 */
	public void FlingPrev() {
		if (totalCase == 1)
			return;

		int to_child = currentCase - 1;
		if (to_child < 0)
			return;

		flipper.getChildAt(currentCase).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.getChildAt(to_child).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
		flipper.showPrevious();

		currentCase = to_child;
	}// flingPrevious

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only dialog 1, the archive import list, is built; other IDs return null.
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Config.StringsDic.get("choiceImportBookMsg"));
			DialogInterface.OnMultiChoiceClickListener MultiListener = new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					// Ticks are stored by row index in selected, the same index as pathList and
					// df.
					selected[which] = isChecked;
				}
			};

			builder.setMultiChoiceItems(fileItem, selected, MultiListener);

			// set listener for positive button.
			/* 當點選OK按鈕時取出所有被勾選的項目 */
			DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each ticked archive is queued for unpacking, and its existing book folder,
					// if any, is queued for deletion.
					for (int i = 0; i < selected.length; i++) {
						if (selected[i] == true) {
							allunZipPath.add(pathList[i]);

							if (df.get(i) != null
									&& df.get(i) != "") {
								deleteTargetFilePath.add(df
										.get(i));
							}
						}
					}// for

					for (int j = 0; j < allunZipPath.size(); j++) {
						Log.d("FliperBookCase", "要解壓縮的path:"
								+ allunZipPath.get(j));
						unipper.setPath(allunZipPath.get(j));

					}

					// With nothing ticked the dialog just closes. removeDialog drops the cached
					// dialog, so the next showDialog builds it again from fresh arrays.
					if (allunZipPath.size() == 0) {
						removeDialog(1);
						return;
					} else
						unipper.setDeleteTargetFilePath(deleteTargetFilePath);
					unipper.unZipFile();
					removeDialog(1);
				}// onclick
			};
			// Add OK button
			builder.setPositiveButton(Config.StringsDic.get("okMsg"), OkListener);

			// set listener for neutral button.
			DialogInterface.OnClickListener NeutralListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel drops the cached dialog too, for the same reason.
					removeDialog(1);
				}
			};

			// Add Cancel button
			builder.setNeutralButton(Config.StringsDic.get("cancelMsg"), NeutralListener);

			dialog = builder.create();
			break;
		}

		return dialog;
	}// onCreateDialog

	public String findBookNameByFilePath(String filePath) {
		// An exact path match returns the book name; no match returns "".
		for (int i = 0; i < XmlList.size(); i++) {
			if (XmlList.get(i).FilePath.compareTo(filePath) == 0) {
				return XmlList.get(i).BookName;
			}
		}

		return "";
	}// findBookNameByFilePath

	public String findAttachNameByFilePath(String filePath) {

		// An exact path match returns the attachment name; no match returns "".
		for (int i = 0; i < XmlList.size(); i++) {
			if (XmlList.get(i).FilePath.compareTo(filePath) == 0) {
				return XmlList.get(i).AttachName;
			}
		}

		return "";
	}// findAttachNameByFilePath

	@SuppressWarnings("deprecation")
	public void CheckSuitableVersion() {
		// Only when the build targets API 8 and the device runs API 11 or later. The close button
		// calls onDestroy and then finish.
		if (Config.currentAPIversion==8 && Config.osVersion >= 11) {

			TextView dialogTextView = new TextView(activity);
			dialogTextView.setText(Config.StringsDic.get("newVersionMsg"));
			dialogTextView.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);
			dialogTextView.setTextSize(dialogTextView.getTextSize() * 2);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCustomTitle(dialogTextView);
			builder.setNegativeButton(Config.StringsDic.get("closeMsg"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDestroy();
							finish();
						}
					});
			builder.show();
		}
	}// CheckSuitableVersion

	
	private void modifyDirectory() {
		// Creates the new root and moves every entry of the modifiable root into it, except the
		// new root and the zip folder. The "modifyOK" file marks the move as done.
		if (!RootDirectory.exists()) {
			new File(RootDirectory.toString()).mkdirs();
			Log.d("modifyDirectory", "Create RootDirectory : " + RootDirectory.toString());
		}//file if

		File modifyDirectory = new File(Config.SDCardRoot + File.separator
				+ Config.ModifyRootDirectoryPath + File.separator);
		String fileName;
		if (!modifyDirectory.exists()) {
			Log.d("modifyDirectory", "RootDirectory not exist");
		} else {
			file = modifyDirectory.listFiles();

			for (int j = 0; j < file.length; j++) {
				fileName = file[j].getAbsolutePath();
				if (fileName.equals(Config.SDCardRoot + File.separator
						+ Config.NewRootDirectoryPath + File.separator)
						|| fileName.equals(Config.ZipRootDirectoryPath + File.separator)) {
					Log.d("modifyDirectory", "不可移動的資料夾(" + j + "): " + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length()));
					continue;
				}
				Log.d("modifyDirectory", "被移動的(" + j + "): " + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length()));
				// An entry keeps its name under the new root.
				String targetPath = Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath + File.separator + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
				boolean isSuccess = move(fileName.toString(), targetPath);
				if (isSuccess) {
					Log.d("modifyDirectory", "Move Folder Success!");
				} else {
					Log.d("modifyDirectory", "Move Folder Failed!");
				}

			}// for
		}// else

		// The marker is created even when some moves failed.
		File checkModifyOK = new File(Config.SDCardRoot + File.separator
				+ Config.ModifyRootDirectoryPath + "/modifyOK");
		if (!checkModifyOK.exists()) {
			try {
				checkModifyOK.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}//modifyDirectory

	/** Move a folder. */
	public static boolean move(String from, String to) {
		// File.renameTo does not copy; it returns false when the move cannot be done as a rename.
		File from_f = new File(from);
		Log.d("modifyDirectory", "來源:" + from + "  目的地:" + to);
		/** Rename. */
		return from_f.renameTo(new File(to));
	}
	
	/**
	 * Keeps one registered record per book path in ImgObjDic, shared by the shelf and detail
	 * views. A constructor for an existing path updates the registered record and copies its
	 * fields into the new object, so the new object is a copy taken at that moment.
	 */
	public static class ImgObjPackage
	{
		String DEV = "ImgObjPackage";
		public ImageView img;
		public BookCache.BookXmlData data;
		public ProgressBar progressBar;
		public ProgressBar progressBarInverse;
		public ImageView img_detail;
		public ImageView stateImg;
		public RelativeLayout imageLayout = null;
		public RelativeLayout imageLayout_detail = null;
		public RelativeLayout markLayout = null;
		public TextView bookName = null;
		public ProgressBar progressBar_detail;
		public ImageView stateImg_detail;
		public ProgressBar progressBarInverse_detail;
		public Button downloadBtn_detail;
		public String downloadingPath;
		public View.OnClickListener pauseDownloadListener;
		public View.OnClickListener resumeDownloadListener;
		public View.OnClickListener pauseDownloadListener_detail;
		public View.OnClickListener resumeDownloadListener_detail;
		public boolean longClickable = true;
		public ImgObjPackage(ImageView imageView, BookCache.BookXmlData bookXmlData)
		{
			this.img = imageView;
			this.data = bookXmlData;
		}

		public ImgObjPackage(	ImageView imageView, //imageView object
												BookCache.BookXmlData bookXmlData, //BookXmldata
												ProgressBar progressBar, //detailView
												Button downloadBtn,
												View.OnClickListener pauseDownloadListener, //detailView
												View.OnClickListener resumeDownloadListener) //detailView
		{
			// This constructor sets both img and img_detail to the same view and fills only the
			// detail download fields.
			if(ImgObjDic.containsKey(bookXmlData.FilePath))
			{
				ImgObjPackage iop = ImgObjDic.get(bookXmlData.FilePath);
				
				iop.img = imageView;
				iop.img_detail = imageView;
				
				iop.progressBar_detail = progressBar;
				iop.downloadBtn_detail = downloadBtn;
				
				iop.pauseDownloadListener_detail = pauseDownloadListener;
				iop.resumeDownloadListener_detail = resumeDownloadListener;
				
				this.img = iop.img;
				this.img_detail = iop.img_detail;
				
				this.data = iop.data;
				
				this.progressBar_detail = iop.progressBar_detail;
				this.downloadBtn_detail = iop.downloadBtn_detail;
				
				this.pauseDownloadListener_detail = iop.pauseDownloadListener_detail;
				this.resumeDownloadListener_detail = iop.resumeDownloadListener_detail;
			}
			else
			{
				this.img = imageView;
				this.img_detail = imageView;

				this.data = bookXmlData;
				
				this.progressBar_detail = progressBar;
				this.downloadBtn_detail = downloadBtn;
				
				this.pauseDownloadListener_detail = pauseDownloadListener;
				this.resumeDownloadListener_detail = resumeDownloadListener;
				
				ImgObjDic.put(bookXmlData.FilePath, this);
			}
		}

		public ImgObjPackage(	ImageView imageView,
				BookCache.BookXmlData bookXmlData,
				ProgressBar progressBar,
				ProgressBar progressBarInverse,
				String tag,
				ImageView stateImg,
				View.OnClickListener pauseDownloadListener,
				View.OnClickListener resumeDownloadListener)
		{
			if(ImgObjDic.containsKey(bookXmlData.FilePath))
			{
				ImgObjPackage iop = ImgObjDic.get(bookXmlData.FilePath);
				
				// Tag "normal" fills the shelf fields; any other tag fills the detail fields.
				if(tag.equals("normal"))
				{
					iop.img = imageView;
					iop.stateImg = stateImg;
					
					iop.progressBar = progressBar;
					iop.progressBarInverse = progressBarInverse;
					
					iop.pauseDownloadListener = pauseDownloadListener;
					iop.resumeDownloadListener = resumeDownloadListener;
				}
				else
				{
					iop.img_detail = imageView;
					iop.stateImg_detail = stateImg;
					
					iop.progressBar_detail = progressBar;
					iop.progressBarInverse_detail = progressBarInverse;
					
					iop.pauseDownloadListener_detail = pauseDownloadListener;
					iop.resumeDownloadListener_detail = resumeDownloadListener;
				}
				
				this.img = iop.img;
				this.img_detail = iop.img_detail;
				
				this.stateImg = iop.stateImg;
				this.stateImg_detail = iop.stateImg_detail;
				
				this.data = iop.data;
				
				this.progressBar = iop.progressBar;
				this.progressBar_detail = iop.progressBar_detail;
				
				this.progressBarInverse = iop.progressBarInverse;
				this.progressBarInverse_detail = iop.progressBarInverse_detail;
				
				this.pauseDownloadListener = iop.pauseDownloadListener;
				this.pauseDownloadListener_detail = iop.pauseDownloadListener_detail;
				
				this.resumeDownloadListener = iop.resumeDownloadListener;
				this.resumeDownloadListener_detail = iop.resumeDownloadListener_detail;
			}
			else
			{
				if(tag.equals("normal"))
				{
					this.img = imageView;
					this.stateImg = stateImg;
					
					this.data = bookXmlData;
					
					this.progressBar = progressBar;
					this.progressBarInverse = progressBarInverse;
					
					this.pauseDownloadListener = pauseDownloadListener;
					this.resumeDownloadListener = resumeDownloadListener;
				}
				else
				{
					this.img_detail = imageView;
					this.stateImg_detail = stateImg;
					this.data = bookXmlData;
					
					this.progressBar_detail = progressBar;
					this.progressBarInverse_detail = progressBarInverse;
					
					this.pauseDownloadListener_detail = pauseDownloadListener;
					this.resumeDownloadListener_detail = resumeDownloadListener;
				}

				// A new path registers this object as the shared record.
				ImgObjDic.put(bookXmlData.FilePath, this);
				Log.d(DEV, "ImgObjPackage is add to hash, FilePath key = " + bookXmlData.FilePath);
			}
		
		}

		/**
		 * Updates this object and the registered record, which may be a different object.
		 */
		public void set_imageLayout_detail(RelativeLayout imageLayout_detail)
		{
			this.imageLayout_detail = imageLayout_detail;
			if(ImgObjDic.containsKey(this.data.FilePath))
			{
				 ImgObjDic.get(this.data.FilePath).imageLayout_detail = imageLayout_detail;
			}
		}
	}
			
	public void StartBookEdit()
	{
		// Built once: padding 17, 49, 17, 18 around the center, so on a 1080 by 1920 screen the
		// center is 1046 by 1853. Later calls only load the chosen book and show the window again.
		if(EditBookWindow == null)
		{
			EditBookWindow = new CustomWindow(activity);
			
			EditBookWindow.setPand(17, 49, 17, 18);
			EditBookWindow.setWindowSize(Config.ScreenWidth, Config.ScreenHeight);
			
			EditBookWindow.setLeftTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop01.png"));
			EditBookWindow.setTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop02.png"));
			
			EditBookWindow.setRightTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop03.png"));
			EditBookWindow.setLeftBackGround(LoadAssetsImage.loadBitmap("popWindow/pop04.png"));
			
			EditBookLayout = new NewBook(activity,FileSelector);
			EditBookWindow.setCenterLayout(EditBookLayout);
			((NewBook)EditBookLayout).reSize(Config.ScreenWidth - 34, Config.ScreenHeight - 49 - 18);
			((NewBook)EditBookLayout).setNewBook(bookList.getBookByPos(Config.CurrentBookPosition - 1));
			
			EditBookWindow.setRightBackGround(LoadAssetsImage.loadBitmap("popWindow/pop06.png"));
			EditBookWindow.setLeftBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop07.png"));
			EditBookWindow.setBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop08.png"));
			EditBookWindow.setRightBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop09.png"));
			
			EditBookWindow.setCloseButton();
			
			this.filperbookcase.addView(EditBookWindow);
		}
		else
		{
			((NewBook)EditBookLayout).setNewBook(bookList.getBookByPos(Config.CurrentBookPosition - 1));
			EditBookWindow.setVisibility(View.VISIBLE);
		}
	}

	public void logout(){
		// Clears the login globals; nothing is deleted from storage.
		GlobalSetting.isLogIn = false;
		GlobalSetting.Account = "";
		GlobalSetting.PassWord = "";
		new ToastMsg(activity, Config.StringsDic.get("alreadylogout"));
    }

	public void loginAtBegin(String title)
    {
      // One package name always uses the normal dialog with the configured title; others use the
      // custom dialog when enabled. The dialog reports to the login handler.
      LoginDialog loginDiophone = new LoginDialog(activity);
      loginDiophone.setHandler(handler);
      if(getPackageName().equals("yykj.ebook"))
      {
          loginDiophone.NormalDialog(Config.StringsDic.get("loginTitle"));
          Log.d("FliperBookCase", "" + Config.StringsDic.get("loginTitle"));
      }
      else
      {
          if(Config.isEnableCustomLoginDialog)
          {
              loginDiophone.CustomDialog();
          }
          else
          {
              loginDiophone.NormalDialog(title);
          }
      }
      loginDiophone.showLoginDialog();
    }

	public static Bitmap LoadGraph(String path, int reqWidth, int reqHeight)
	{
        // Reads the image size first without decoding pixels, then decodes it with subsampling and
        // scales it to exactly reqWidth by reqHeight, ignoring the aspect ratio.
        File f = new File(path);
        Bitmap bitmap = null;
        try
        {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //Obtain the height and breadth of graph
            BitmapFactory.decodeStream(bis, null, options);
            bis.close();
            // The first stream was used up reading the size, so the file is opened again.
            bis = new BufferedInputStream(new FileInputStream(f));
            //using new options
            if((options.outHeight > reqHeight) && (options.outWidth > reqWidth))
            {
                //using new options to pass sample
            	int ScaleWidth = (int) Math.min((double)options.outHeight/(double)reqHeight, (double)options.outWidth/(double)reqWidth);
                options.inJustDecodeBounds = false;
                options.inSampleSize = ScaleWidth;
                bitmap = BitmapFactory.decodeStream(bis, null, options);
            }
            else
            {
                bitmap = BitmapFactory.decodeStream(bis);
            }
            bis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(bitmap != null)
        {
            // Scales the bitmap to exactly the requested size; a file that could not be read gives
            // null.
            bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        return bitmap;
    }

	public void updateDetailArea(BookCache.BookXmlData bookXmlData, boolean _isSubX, boolean resetList)
	{
		// Forwards to the detail view built last.
		bookcaseDetailLayout.updateDetailArea(bookXmlData,  _isSubX,  resetList);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults){
		
	}

	public String getBookPathByBookName(String BookName)
	{
		// Searches one level into each category folder except "Download", returning the first
		// entry whose name equals BookName, or null.
		File temp = new File(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath);
		if(temp.exists())
		{
			File[] tempFile = temp.listFiles();
			for(int i=0;tempFile != null && i<tempFile.length;i++)
			{
				String folderName = tempFile[i].getAbsolutePath();
				folderName  = folderName.substring(folderName.lastIndexOf('/')+1, folderName.length());
				if(!folderName.equals("Download"))
				{
					if(tempFile[i].isDirectory())
					{
						File temp2 = new File(tempFile[i].getAbsolutePath());
						File[] tempFile2 = temp2.listFiles();
						if(tempFile2 != null)
						{
							for(int ii=0;ii<tempFile2.length;ii++)
							{
								String bookName = tempFile2[ii].getAbsolutePath();
								bookName = bookName.substring(bookName.lastIndexOf('/') + 1 , bookName.length());
								if(bookName.equals(BookName))
								{
									return tempFile2[ii].getAbsolutePath();
									
								}
							}
						}
					}
				}
			}
		}
		else
		{
			Log.d("FliperBookCase", "getBookPathByBookName  temp not exist");
		}
		return null;
	}
	
	public void buildSearchedBook(final String keyword)
	{
		// An empty or null keyword leaves the bookcase unchanged.
		if((keyword == null) || keyword.equals("")) return;
		// Dragging and long press stay off while search results are shown; removeSearchedBook
		// turns them on again.
		bookMovable = false;
		bookLongClickable = false;
		Log.d("FliperBookCase", "FliperBookCase.buildSearchedBook start");
		pd.setMessage("搜尋中，請稍候！");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadingThread.sendEmptyMessage(loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal());
				ArrayList<BookXmlData> tempXmlList = new ArrayList<BookXmlData>();
				for(int i=0;i<XmlListBack.size();i++)
				{
					BookXmlData tempBookObj = XmlListBack.get(i);
					// Case-sensitive substring matching on name, author, introduction and outline
					// of the unfiltered list.
					if(tempBookObj.BookName.contains(keyword) || tempBookObj.Author.contains(keyword) || 
							tempBookObj.Introduction.contains(keyword) || tempBookObj.Outline.contains(keyword))
					{
						if(isNewtonCase)
						{
							// In the Newton case the matched entry's FilePath is rewritten in
							// place to start from mycp_data_dir. This assumes the path contains
							// "/wellero/Enewton"; if it does not, indexOf returns -1 and
							// substring throws.
							int n = tempBookObj.FilePath.indexOf("/wellero/Enewton");
							tempBookObj.FilePath = Config.lcde.mycp_data_dir + tempBookObj.FilePath.substring(n);
						}
						tempXmlList.add(tempBookObj);
					}
				}
				// XmlList becomes the result list, and the bookcase is rebuilt with the keyword on
				// the main thread.
				XmlList = tempXmlList;
				Message msg = new Message();
				msg.what = loadingThreadAction.REBUILD_BOOK_CASE_WITH_KEYWORD.ordinal();
				msg.obj = keyword;
				loadingThread.sendMessage(msg);
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
		}).start();
	}

	public void removeSearchedBook()
	{
		// The simplified bookcase keeps dragging and long press off.
		if(!isNewtonCase)
		{
			bookMovable = true;
			bookLongClickable = true;
		}
		if(XmlList != null)
		{
			XmlList.clear();
		}
		// A normal bookcase gets its unfiltered list back. In all-search mode XmlList stays empty
		// after the clear.
		if(!isAllsearch)
		{
			XmlList = (ArrayList<BookCache.BookXmlData>) XmlListBack.clone();
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadingThread.sendEmptyMessage(loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal());
				// The rebuild and the dialog run on the main thread, in this order.
				loadingThread.sendEmptyMessage(loadingThreadAction.REBUILD_BOOK_CASE_WITHOUT_KEYWORD.ordinal());
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
		}).start();
	}

	public void setBookMovable(boolean flag)
	{
		// Sets whether books can be dragged in later links; existing links keep their setting.
		this.bookMovable = flag;
	}

	/**
	 * The picture of a book that follows the finger while dragging. finishMoving turns the drop
	 * point into a new position and reorders both lists.
	 */
	public class MovingBook extends RelativeLayout
	{
		public ImageView img;
		public  RelativeLayout.LayoutParams imgParam = new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		public RelativeLayout.LayoutParams param;
		public float BeginX;
		public float BeginY;
		public float EndX;
		public float EndY;
		public BookCache.BookXmlData beginData;
		
		public MovingBook(Context context)
		{
			super(context);
			img = new ImageView(context);
			img.setLayoutParams(imgParam);
			// Alpha 168 of 255 makes the dragged copy see-through.
			img.setAlpha(168);
			param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
			param.width = FliperBookCase.bookCache.bookWidth;
			param.height  = FliperBookCase.bookCache.bookHeight;
			this.setLayoutParams(param);
			this.addView(img);
			// Hidden until a drag starts.
			this.setVisibility(View.INVISIBLE);
		}
		public void setBeginPos(float X,float Y)
		{
			this.BeginX = X;
			this.BeginY = Y;
		}
		
		public void updateXY(int x, int y)
		{
			// Centers the picture on the finger. x = 300 with a book width of 160 puts its left
			// edge at 220.
			param.leftMargin = x - FliperBookCase.bookCache.bookWidth/2;
			param.topMargin = y - FliperBookCase.bookCache.bookHeight/2;
			MovingBook.this.requestLayout();
		}

		public int calMovingGrid(float Begin , float End, int cutArea)
		{
			// Counts whole cells moved, with a fifth of a cell added first. A 240 cell and a 200
			// move give (200 + 48) / 240 = 1, while a 150 move gives 0. Moving back gives a
			// negative count.
			int ret = 0;
			if(Begin > End)
			{
				ret = - (int) ((Begin - End + cutArea/5)/(cutArea));
			}
			else
			{
				ret = (int) ((End - Begin + cutArea/5)/(cutArea));
			}
			return ret;
		}

		public void setImage(BookCache.BookXmlData data)
		{
			this.beginData = data;
			this.img.setImageBitmap(FliperBookCase.bookCache.getImage(data));
		}

		public void finishMoving(float EndX,float EndY)
		{
			this.EndX = EndX;
			this.EndY = EndY;
			// Columns are one book plus two gaps wide and rows one layer high. Each row moved
			// counts as layerBookNum slots, so 1 right and 1 down at 4 per row moves 5 slots.
			int gridX = calMovingGrid(BeginX, EndX, FliperBookCase.bookCache.bookWidth + FliperBookCase.bookCache.imageGap*2  );
			int gridY = calMovingGrid(BeginY, EndY, layerHeight);
			gridY *= layerBookNum;
			int gridIndex = gridX + gridY;
			if(gridIndex == 0) return;
			// The start index comes from bookList, which only works while bookList and XmlList are
			// in the same order.
			int BeginIndex = bookList.findIndexByFilePath(beginData.FilePath);
			int EndIndex = BeginIndex + gridIndex;
			// A drop outside the list or onto a downloading book is ignored.
			if(EndIndex<0||(EndIndex>=XmlList.size())) return;
			if(XmlList.get(EndIndex).isDownloading == true){
				Log.d("finishMoving", "endBookXmlData is Downloading.... can not move");
				return;
			}

			Log.d("finishMoving", "BeginIndex " +BeginIndex);
			Log.d("finishMoving", "EndIndex " +EndIndex);
			if(EndIndex < 0) return;
			if(EndIndex >= bookList.BookNumber())
			{
				// Bubbles the book to the end with neighbor swaps, done in both lists.
				for(int i=BeginIndex; i<(bookList.BookNumber()-1); i++)
				{
					bookList.SwapElement(i,i+1);
					BookXmlData tempXmlData = XmlList.get(i);
					XmlList.set(i, XmlList.get(i+1));
					XmlList.set(i+1, tempXmlData);
				}
			}
			else
			{
				if(BeginIndex > EndIndex)
				{
					// Bubbles the book toward the front one swap at a time, shifting the books in
					// between back by one.
					for(int i=BeginIndex; i>EndIndex;i--)
					{
						bookList.SwapElement(i,i-1);
						BookXmlData tempXmlData = XmlList.get(i);
						XmlList.set(i, XmlList.get(i-1));
						XmlList.set(i-1, tempXmlData);
					}
				}
				else
				{
					// Bubbles the book toward the back, shifting the books in between forward by
					// one.
					for(int i=BeginIndex; i<(EndIndex);i++)
					{
						bookList.SwapElement(i,i+1);
						BookXmlData tempXmlData = XmlList.get(i);
						XmlList.set(i, XmlList.get(i+1));
						XmlList.set(i+1, tempXmlData);
					}
				}
			}
			int gap = 0;
			if(EndIndex > XmlList.size())
			{
				gap = XmlList.size() - 1;
			}
			else
			{
				gap = EndIndex;
			}
			// Relinks the changed range; reFreshAllBook below then rebuilds the whole shelf.
			initialBook(BeginIndex, gap);
			// The new order is written back to booklist.dat only when enabled; otherwise it is
			// lost on the next load.
			if(Config.isWriteBackBookListXML == true)
			{
				bookList.WriteBackXmlFile();
			}
			reFreshAllBook();
		}
	}	

}
