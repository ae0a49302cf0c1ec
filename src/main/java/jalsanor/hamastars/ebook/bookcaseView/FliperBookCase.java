package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Dropbox.DropboxSignInActivity;
import jalsanor.hamastars.ebook.GoogleDrive.SignInActivity;
import jalsanor.hamastars.ebook.Loader.BookListXml;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.View.FileUpdateConfirmView;
import jalsanor.hamastars.ebook.Thread.LoginThread;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.WebPage;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.GuideView;

public class FliperBookCase extends Activity {
	
	public static BookListXml bookList;//BookCaseView use	
	public static int logoBarHeight = 50; //logo bar height
	public static Bundle offsetDownloadingBundle;//use for main page bookcase
	
	/**
	 * Used to keep ImgObjPackage after Activity destroy.
	 */
	public static Hashtable<String, ImgObjPackage> ImgObjDic = new Hashtable<String, ImgObjPackage>();
	
	/**
	 * Used to keep User, login at beginning (Config.loginAtBegin)
	 */
	private static String defaultUserID = null;
	
	/**
	 * Used to keep Password, login at beginning (Config.loginAtBegin)
	 */
	private static String defaultPassword = null;
	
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
	private String returnUrl = null;
	
	/** progress dialog which attach to main UI.*/
	ProgressDialog pd;
	
	/** root directory of the target bookcase */
	File RootDirectory;
	
	private int defaultBookCase = 0, currentCase = 0, totalCase = 1;
	
	private int prepareLayer = 7;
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
	public int categoryState = 1;
		
	/**book name text view*/
	private TextView CaseTitle;	
	
	/**CommonThread object.*/
	private CommonThread commonThread;
	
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
	private boolean isAllsearch = false;
	
	/**(used for whether it is newtoncase or not)*/
	private boolean isNewtonCase = false;
	
	/** the list of books which there are new versions on the website. */
	private List<SellingBookData> needUpdatedBookList = null;
	
	/** Used for showing file update confirmation message (new version). */
	private FileUpdateConfirmView fileUpdateConfirmView = null;
	
	public boolean DefaultShowCreateBookView = false;

	/**web local book list*/
	private ArrayList<HashMap<String, Object>> webBookList = null;
	
	/** Cloud sign-in type (used for storing google sign-in or dropbox sign-in)*/
	private String signinType = "google";
	
	/** 
	 * Use Handler to process the loading thread's message.
	 */
	public Handler loadingThread = new Handler(){     
        
        public void handleMessage(Message msg) {  
            switch (msg.what) {     
            	
            //Build (or update) the bookcase UI.  
            case 1:    
            	buildBookCase();
            	if(Config.bookCaseBarVersion.equals("1") && !Config.isExecutiveYuan)
        			setCategoryView();
            	if(Config.isHamaBook) {
	            	if(GlobalSetting.mgr != null && bookStore != null)
	            		bookStore.setEnabled(true);
            	}
            	break;  
            	
            //Show the progress dialog.
            case 2:
            	Log.d(DEV, "ProgressDialog.show");
            	pd.show();
            	break;
            	
            //Hide the progress dialog.
            case 3://ProgressDialog_hide
            	Log.d(DEV, "ProgressDialog.hide");
            	pd.hide();
            	break;
            	
            //Reload and update the bookcase. (msg.obj = searchKeyword) 
            case 4:        	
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
            	if (msg.obj instanceof RelativeLayout) {
            		flipperDetail.removeAllViews();
	    			flipperDetail.addView((RelativeLayout) msg.obj);
	    			flipperDetail.requestLayout();    			
	    			Log.d(DEV, "flipperDetail layout attached.");
            	}
            	break;
            	
                //Reload and update the bookcase. (msg.obj = "") 
            case 11:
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
			
			if (Config.isMeetingHub && Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading) {
				Log.d(DEV, "Detected MeetingHub bookcase, keep downloading queue position.");
				
				if (DownloadQueue.downloadURLQueue != null && DownloadQueue.downloadURLQueue.size() > 0) {
					int position = -1;
				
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
			
			commonThread.release();
			((Activity)activity).finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
		}
	};
	
	/**
	 * Listener used for changing current meeting conference to next conference
	 */
	public View.OnClickListener changeConferenceNow = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
			if (!isNewtonCase) {
				return;
			}
			
			loadingThread.sendEmptyMessage(loadingThreadAction.CLEAN_ALL_BOOK.ordinal());
			
			if (XmlList == null) {
				return;
			}
			
			Looper.prepare();
			
			// If current downloading file path is a temporary path, do not add book whose path is XML object not equals to current downloading file path for prevent duplicate.
			// Otherwise, add book whose path is not equals to XML object.
			if (!Config.isCreateTempDirectoryOnDownloading && DownloadQueue.downloadURLQueue != null) {
				// Add new book (from downloading queue) to book list. 
				if (DownloadQueue.downloadURLQueue.size() > 0) {
					// Disable moving book if there is any book that is downloading.
					bookMovable = false;
				}
				
				for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
					boolean exist = false;
					
					BookXmlData newData = new BookXmlData();
					SellingCategoryData category = SellingDataOperator.Category.getCategoryByCategoryFolderName(GlobalSetting.dataOpenHelper, DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
					String targetBookCaseCategory = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();
					
					if (Config.isMeetingHub) {
						newData.FilePath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + targetBookCaseCategory + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();	
					}
					else {
						// parent directory of the root directory, keeping the trailing separator
						String oldFilePathDecoded = Config.RootDirectoryPath.substring(0, Config.RootDirectoryPath.lastIndexOf(File.separator) + 1);
						newData.FilePath = Config.SDCardRoot + File.separator + oldFilePathDecoded + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName() + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
					}
					
					try {
						newData.FilePath = URLDecoder.decode(newData.FilePath, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();					
					}
					
					Log.d(DEV, "downloading queue current url path = " + DownloadQueue.downloadURLQueue.get(i).getUrlPath());
					Log.d(DEV, "downloading book path = " + newData.FilePath);
					Log.d(DEV, "downloading book category = " + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
					
					//Check if target book's category is same as current bookcase's category.
					if(category.getFoldName().equalsIgnoreCase(targetBookCaseCategory)) {
						for(int j = 0; j < XmlList.size(); j++) {
							if(XmlList.get(j).FilePath.equalsIgnoreCase(newData.FilePath)) {
								exist = true;
								break;
							}
						}
						
						if(!exist) {
							Log.d(DEV, "downloadPutFirst = " + Config.downloadPutFirst);
							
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
			bookcaseDetailViewParams.topMargin = logoBarHeight;
			ScrollView scrollView;
			if(currentSearchKeyword != null && !currentSearchKeyword.equalsIgnoreCase(""))
				scrollView = initialBookDetail(true, currentSearchKeyword);
			else
				scrollView = initialBookDetail(false, "");
			
			RelativeLayout layout = new RelativeLayout(activity);
			layout.addView(scrollView, bookcaseDetailViewParams);
						
			for(int i = 0; i < XmlList.size(); i++) {
				BookXmlData data = XmlList.get(i);				
				
				boolean isLoadingDetail = (categoryState == 0 ? true : false); 
									
				if(isLoadingDetail) {					
					ScrollView pareScroll = (ScrollView)layout.getChildAt(0);
					LinearLayout pare = (LinearLayout)pareScroll.getChildAt(0);
				
					for (int k = 0; k < pare.getChildCount(); k++) {						
						String currentCategoryFolderName = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();					
						
						if(pare.getChildAt(k) instanceof BookCaseDetailView) {
							if (Config.isCreateTempDirectoryOnDownloading) {
								((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
							}
							else if(DownloadQueue.downloadURLQueue != null) {							
								if(Config.downloadPutFirst) {
									if(i < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - i).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName)) {								
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - i).getDownloadThread(), true);
									}
									else {
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, null, false);
									}
								}
								else {
									if(i >= XmlList.size() - DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName)){							
										((BookCaseDetailView)pare.getChildAt(k)).appendBook(data, bookLongClickable, DownloadQueue.downloadURLQueue.get(i).getDownloadThread(), true);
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
			
			
			Message m = new Message();
			m.obj = layout;
			m.what = loadingThreadAction.REQUEST_FLIPPER_DETAIL_LAYOUT.ordinal();
			loadingThread.sendMessage(m);
			
			Log.d(DEV, "initialBooking thread end.");
			
			if(pd.isShowing()) { // Hiding the progress dialog.			
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
			
			Looper.loop();
		}
	};
	
	/** all target unzipped directory path when the user first enter the app.*/
	private ArrayList<String> allunZipPath = new ArrayList<String>();
		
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
		  Config.TargetBookcase = parent.getSelectedItem().toString();
		  Config.PreviousBookCase = Config.TargetBookcase;
		  
		  String bookListPath = Config.SDCardRoot+"/"+Config.ModifyRootDirectoryPath +"/"+Config.TargetBookcase+"/booklist.dat";
		  //To aviod load bookList repeatedly.
		  if(bookList==null || !bookList.getCategories().equals(Config.TargetBookcase))
		  {			  
			  bookList = new BookListXml(bookListPath);
              CaseTitle.setText(Config.TargetBookcase);
              CaseTitle.invalidate();
			  RootDirectory = new File(Config.SDCardRoot+File.separator+Config.ModifyRootDirectoryPath+File.separator+Config.TargetBookcase+File.separator );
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
	
	/** starts an activity with an empty intent **/
	public View.OnClickListener FileSelector = new View.OnClickListener()
	{
		public void onClick(View v)
         {
             Intent intent = new Intent();
             
             startActivity(intent);
         }	
	};
		
	/** message codes handled by handler.*/
	private final int LOGIN_OK = 1, LOGIN_CANCEL = 2, UPDATE_BUTTON_TEXT = 3, UPDATE_BUTTON_TEXT_AND_CLEAN_DATA = 4;

	/**Handle the work after login action*/
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == LOGIN_OK)
			{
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
					
					if(GlobalSetting.hasNetwork){
						LoginThread lt = new LoginThread(activity);
						lt.setFliperCaseLoginHandler(handler);
						lt.start();
					}else{
						SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
						String user = sp.getString("Account", "");
						String pwd = sp.getString("Password", "");
						if(GlobalSetting.Account.equals(user) && GlobalSetting.PassWord.equals(pwd)) { 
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
					LoginThread lt = new LoginThread(activity);
					lt.setFliperCaseLoginHandler(handler);
					lt.start();
				}
			}
			else if(msg.what == LOGIN_CANCEL)
			{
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

}
