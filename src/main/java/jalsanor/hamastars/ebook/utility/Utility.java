/*
 * Grab-bag of static helpers for the reader app: view capture to bitmaps or PNG files, localized
 * string lookup in Config.StringsDic, path and connectivity checks, page and ImageSection lookups
 * on Main.controller, toolbar setup, SQLite setup, folder filters, angle geometry, reading editor
 * info from a book's index.dat, and a shared progress dialog. Most helpers read or write global
 * state in Config, GlobalSetting or Main.controller, not state of their own. Several cast their
 * Context to Activity, so they need an Activity.
 */
package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.EPubReader.Database.EPubDatabaseOpenHelper;
import jalsanor.hamastars.ebook.EnAndDecryption.AESEncryptor;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.IndexXmlPaser;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOpenHelper;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.view.BlackTextButton;

public class Utility
{
	/**
	 * Tag passed to the DebugMessage calls in this class.
	 */
	private static final String DEV = "Utility";

	/**
	 * 利用窗口設定將目前的View畫面產生成Bitmap
	 * 
	 * @param activity
	 * 
	 * @return 以Bitmap形式回傳
	 */
	public static Bitmap captureContentToBitmap(Activity activity)
	{
		View v = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes
		// Bitmap.createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}
	
	/**
	 * 將畫布內圖片產生縮圖
	 * @param _View
	 * @param _Frame		截圖區域
	 * @param _DecodeConfig	
	 * 		 -可使用	Bitmap.Config.ALPHA_8
	 * 					Bitmap.Config.ARGB_4444
	 * 					Bitmap.Config.ARGB_8888
	 * @return
	 */
	public static Bitmap getScreenshot(View _View, Rect _Frame, Bitmap.Config _DecodeConfig)
	{
		Bitmap outputBitmap = Bitmap.createBitmap(_View.getWidth(), _View.getHeight(), _DecodeConfig);
	    Canvas canvas = new Canvas(outputBitmap);
	    _View.draw(canvas);
	    Bitmap screenshot = null;
	    if (_Frame != null)
	    {
	        // Negative left or top edges are clamped to 0 before the crop size is computed, so a
	        // frame starting off-screen is cut at the bitmap edge.
	        final int width = Math.max(0, _Frame.right) - Math.max(0, _Frame.left);
	        final int height = Math.max(0, _Frame.bottom) - Math.max(0, _Frame.top);
	        // The scale shrinks width and height by the same factor so the crop fits inside the
	        // drawn bitmap: view 1000x800, frame (900,0)-(1100,100) gives 200x100, scale min(1,
	        // 100/200, 800/100) = 0.5, crop 100x50 at (900,0).
	        float scale = Math.min(1f, (float) (outputBitmap.getWidth() - Math.max(0, _Frame.left)) / width);
	        scale = Math.min(scale, (float) (outputBitmap.getHeight() - Math.max(0, _Frame.top)) / height);
	        screenshot = Bitmap.createBitmap(outputBitmap, Math.max(0, _Frame.left), Math.max(0, _Frame.top), (int) (width * scale), (int) (height * scale));
	    }
	    else
	    {
	        screenshot = Bitmap.createBitmap(outputBitmap, 0, 0, _View.getWidth(), _View.getHeight());
	    }
	    // The full-size drawing is recycled once the crop exists; the returned bitmap is the
	    // caller's.
	    outputBitmap.recycle();
	    return screenshot;
	}
	
	/**
	 * 取得對應的字串
	 * 
	 * @param _StringID
	 * 
	 * @return 預設字串
	 */
	public static String getString(String _StringID, String _DefaultString)
	{
		// Looks the ID up in Config.StringsDic and falls back to the default only when the key is
		// absent; a key stored with a null value returns null.
		if(Config.StringsDic.containsKey(_StringID))
		{
			return Config.StringsDic.get(_StringID);
		}
		return _DefaultString;
	}
	
	//若路徑開頭不含file://,/,content://則是http網站路徑
	public static Boolean isInternetPath(String _BookPath)
	{
		return (!_BookPath.startsWith("file://")) && (!_BookPath.startsWith(File.separator)) && (!_BookPath.startsWith("content://")) ;
	}
	
	/**
	 * 確認是否有網路連線
	 * 
	 * @param _Context
	 * 
	 * @return 網路連線狀態
	 */
	public static boolean isConnectingToNetwork(final Context _Context)
	{
		ConnectivityManager mConnectivity = (ConnectivityManager) _Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// Both connected and still-connecting networks count as available.
		if (info == null || !info.isConnectedOrConnecting())
		{
			return false;
		}
		return true;
	}
	/**
	 * 輸出
	 * @param _activity
	 */
	public static void captureContentToFile(Activity _activity)
	{
		long t = System.nanoTime();
		View screenView = _activity.getWindow().getDecorView();   
		
		// ARGB_4444 halves memory against ARGB_8888, at the cost of colour depth.
		Bitmap temBitmap = Bitmap.createBitmap(screenView.getWidth(),screenView.getHeight(), Bitmap.Config.ARGB_4444);  
		Canvas canvas = new Canvas(temBitmap);
		screenView.draw(canvas);
		
		// Nanoseconds divided by 1000 give the elapsed microseconds since the start of capture.
		DebugMessage.informationLog(DEV, "captureContentToFile", "消耗時間1: "+((System.nanoTime() - t) / 1000)+"微秒");
		
		try 
		{
			// The path is relative, so it resolves against the process working directory; a
			// missing pic folder makes the stream constructor throw, which is only printed.
			String strOutputFileName = "sdcard/pic/"+ System.currentTimeMillis() + ".png"; 
			
			FileOutputStream out = new FileOutputStream(strOutputFileName);
			// PNG is lossless, so the quality value 90 is ignored by the encoder.
			temBitmap.compress(Bitmap.CompressFormat.PNG, 90, out); 
			out.close();
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}
		
		DebugMessage.informationLog(DEV, "captureContentToFile", "消耗時間2: "+((System.nanoTime() - t) / 1000)+"微秒");
	}
	
	/**
	 * 清除BookView目前處理狀態
	 */
	public static void clearBookTouchState()
	{
		DebugMessage.functionLog(DEV, "clearBookTouchState");
		// The state is reset before adjustTouchState so the controller applies the none state.
		jalsanor.hamastars.ebook.Main.controller.currentTouchState = GlobalSetting.CurrentTouchState.none;
		jalsanor.hamastars.ebook.Main.controller.adjustTouchState();
	}
	
	public static ImageSection getImageSectionFromPage(int _page)
	{
		for(Integer pageKey : jalsanor.hamastars.ebook.Main.controller.indexOfImageSection.keySet())
		{
			// Comparing Integer with int unboxes the key, so this compares numbers, not object
			// identity; a page with no section returns null.
			if(pageKey == _page)
			{
				return jalsanor.hamastars.ebook.Main.controller.indexOfImageSection.get(pageKey);
			}
		}
		
		return null;
	}
	
	public static int getPageFromImageSection(ImageSection _section)
	{
		for(Integer pageKey : jalsanor.hamastars.ebook.Main.controller.indexOfImageSection.keySet())
		{
			// Returns the first page whose section equals the argument, in key-set order, or -1
			// when no page holds it.
			if(jalsanor.hamastars.ebook.Main.controller.indexOfImageSection.get(pageKey).equals(_section))
			{
				return pageKey;
			}
		}
		
		return -1;
	}
	
	/**
	 * 隱藏鍵盤
	 * 
	 * @param _Context
	 */
	public static void hideKeyboard(Context _Context)
	{
		Activity activity = (Activity) _Context;
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		// Nothing is done when no view has focus or its window token is gone, since hiding needs a
		// window token.
		if (view != null)
		{
			IBinder windowToken = view.getWindowToken();
			if (windowToken != null)
			{
				InputMethodManager inputManager =
					(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
				inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	/**
	 * 兩點的距離
	 * @param _x1
	 * @param _y1
	 * @param _x2
	 * @param _y2
	 * @return
	 */
	public static double getDistance(double _x1, double _y1, double _x2, double _y2)
	{
		// Euclidean distance: (0,0) to (3,4) gives sqrt(9+16) = 5.
		return Math.sqrt((_x1 - _x2) * (_x1 - _x2) + (_y1 - _y2) * (_y1 - _y2));
	}
	
	/**
	 * 設定ToolBar一般按鈕列表
	 * @param _sButtonArray
	 * @param _mapButtonArray
	 */
	public static void setToolBarButtonArrays(String _sButtonArray, HashMap<Integer, List<Integer>> _mapButtonArray)
	{
		// Expected format is "group:id-id-id" entries separated by ';': "1:3-5-7;2:4" puts 1 to
		// [3,5,7] and 2 to [4]. A null string leaves the map unchanged; an entry without ':' or
		// with a non-numeric id throws, and a repeated group replaces its earlier list.
		if (_sButtonArray != null)
		{
			// 區別ToolBarGroup
			String sToolbarGroupArray[] = _sButtonArray.split(";");
			for (int j = 0; j < sToolbarGroupArray.length; j++)
			{
				String sToolbarGroup = sToolbarGroupArray[j].split(":")[0]; // 群組
				String sToolbarButtonArray[] = sToolbarGroupArray[j].split(":")[1].split("-");// ToolBar
																								// button
																								// 數量

				List<Integer> lstButtonArray = new ArrayList<Integer>();
				for (int i = 0; i < sToolbarButtonArray.length; i++)
				{
					lstButtonArray.add(Integer.valueOf(sToolbarButtonArray[i]));
				}
				_mapButtonArray.put(Integer.valueOf(sToolbarGroup), lstButtonArray);
			}
		}
		return;
	}
	
	/**
	 * 取得螢幕寬高
	 * @param _context
	 * @return
	 */
	public static int[] getScreenSize(Context _context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixel size of the default display, returned as {width, height}.
		int screenWidth = dm.widthPixels;
		int screenHeigh = dm.heightPixels;
		
		return new int[] { screenWidth, screenHeigh };
	}
	
	/**
	 *建立剛好能容納文字的按鈕(注意       parentLayout.addView(btn)要在最前面) 
	 *使用順序(_parentLayout.addView => createBarButton =>_floatLayout.measure => resizeButton ) 
	 * 注意事項 : 
	 * setParentSize      要頁面比例 (預設螢幕1000*1000)
	 * setParentBoundedSize 要絕對像素
	 * @param _context
	 * @param _floatLayout    (工具列floatLayout ) 
	 * @param _text    (按鈕顯示文字)
	 * @param _event    (監聽事件)
	 * @param _parentLayout    (要加入的LinearLayout ) 
	 * @return
	 * 
	 * EX: (加入一個 按鈕)
	 *  new Utility().createBarButton(_context, _floatLayout, "頁數", pageLayerClick,_parentLayout).setId(GlobalSetting.toolbarPageId);
	 */
	 public static BlackTextButton createBarButton(Context _context, RelativeLayout _floatLayout, String _text,View.OnClickListener _event, LinearLayout _parentLayout)
	{
		// 新建一個boxLayout
		BlackTextButton btn = new BlackTextButton(_context, _text);
		btn.setParentSize(10, 100); //要頁面像素比例
		btn.setParentBoundedSize(1000, (int) (78 * CheckDeviceLayout.scaledRatioByDpi())); // 要絕對像素;
		btn.setButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		btn.setOnClickListener(_event);
		// The button must be in the parent before measuring, so the measured toolbar height
		// includes it.
		_parentLayout.addView(btn);
		// measure(0, 0) passes UNSPECIFIED specs, so the layout reports its natural size.
		_floatLayout.measure(0, 0);
		// 判斷btn的高度等於ToolBarlayout的高度
		float fHeight = _floatLayout.getMeasuredHeight();
		// The measured pixel height is divided back by the DPI ratio and floored, since
		// setButtonHeight takes unscaled units: 117 px at ratio 1.5 gives 78.
		btn.setButtonHeight((int) ( Math.floor( fHeight/CheckDeviceLayout.scaledRatioByDpi() ) ) );
		// The text takes 55% of the measured pixel height, converted to sp.
		btn.setTextSize(UnitOperation.pixel2Sp(_context, fHeight * 0.55f)); // 設定Text的大小等於按鈕的0.55倍
		return btn;
	}
	 
	/**
	 * 取得Xml中特定Tag內的值
	 * @param _sXml
	 * @param _sTag
	 * @return
	 */
	public static String getValueOfTagInXml(String _sXml, String _sTag)
	{
		String sValue = "";
		
		// Only the exact form <tag> is matched, so an opening tag with attributes returns "". The
		// value runs from the first opening tag to the next </tag>, the +2 skipping '<' and '>':
		// "<a><b>x</b></a>" with tag "b" gives "x". An opening tag with no closing tag makes
		// substring throw.
		if(_sXml.contains("<"+_sTag+">"))
		{
			sValue = _sXml.substring(_sXml.indexOf("<"+_sTag+">")+_sTag.length()+2);
			sValue = sValue.substring(0, sValue.indexOf("</"+_sTag+">"));
		}
		
		return sValue;
	}
	
	/**
	 * 將問題型態數值轉成enum
	 * @param _questionType
	 * @return
	 */
	public static GlobalSetting.QuestionType intToQuestionType(int _questionType)
	{
		// Matching goes by enum ordinal, so stored numbers depend on the declaration order of
		// QuestionType; any value not listed maps to none.
		if (_questionType == GlobalSetting.QuestionType.none.ordinal())
		{
			return GlobalSetting.QuestionType.none;
		}
		else if (_questionType == GlobalSetting.QuestionType.ox.ordinal())
		{
			return GlobalSetting.QuestionType.ox;
		}
		else if (_questionType == GlobalSetting.QuestionType.singleChoice.ordinal())
		{
			return GlobalSetting.QuestionType.singleChoice;
		}
		else if (_questionType == GlobalSetting.QuestionType.multipleChoice.ordinal())
		{
			return GlobalSetting.QuestionType.multipleChoice;
		}
		else if (_questionType == GlobalSetting.QuestionType.shortTextAnswer.ordinal())
		{
			return GlobalSetting.QuestionType.shortTextAnswer;
		}
		else if (_questionType == GlobalSetting.QuestionType.screenshot.ordinal())
		{
			return GlobalSetting.QuestionType.screenshot;
		}
		
		return GlobalSetting.QuestionType.none;
	}
	
	/**
	 * 初始化SQLite
	 * @param _context
	 * @param _isReBuildTable
	 * @param _dbName
	 */
	public static void initSQLite(Context _context, boolean _isReBuildTable, String _dbName)
	{
		// Each helper is created only once per process; a later call with _isReBuildTable true
		// does nothing for a helper that already exists.
		if (GlobalSetting.dataOpenHelper == null)
		{
			GlobalSetting.dataOpenHelper = new SellingDataOpenHelper(_context, _dbName);
			SQLiteDatabase db = GlobalSetting.dataOpenHelper.getWritableDatabase();
			// Collation for this database follows Taiwan locale rules.
			db.setLocale(Locale.TAIWAN);
			
			if (_isReBuildTable)
			{
				GlobalSetting.dataOpenHelper.reBuildTable(db);
			}
			
			// The handle is closed before the category query, which works through the helper on
			// its own.
			db.close();
			// Makes sure the default bookcase category row exists, inserting one built from Config
			// defaults and the current GlobalSetting.Account when it is missing.
			SellingCategoryData data = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, Config.defaultBookCaseCategoryID);
			if(data == null)
			{
				data = new SellingCategoryData(Config.defaultBookCaseCategoryID, 
											   Config.defaultBookCategoryName, 
											   "", 
											   "", 
											   Config.defaultBookCaseCategoryType, 
											   -1, 
											   "N", 
											   "",
											   Config.depCode, 
											   "F", 
											   -1, 
											   -1, 
											   Config.defaultBookFolderName, 
											   "Y",
											   "Y",
											   GlobalSetting.Account);
				SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, data);
			}
		}
		
		if (GlobalSetting.ePubDatabaseOpenHelper == null)
		{
			GlobalSetting.ePubDatabaseOpenHelper = new EPubDatabaseOpenHelper(_context);
			SQLiteDatabase db = GlobalSetting.ePubDatabaseOpenHelper.getWritableDatabase();
			db.setLocale(Locale.TAIWAN);
			db.close();
		}
	}
	
	/**
	 * 重啟APP
	 * @param _context
	 */
	public static void restartApp(Context _context)
	{
		Activity thisActivity = (Activity) _context;
		Intent mStartActivity = thisActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(thisActivity.getBaseContext().getPackageName());
        // CLEAR_TOP drops activities above the launcher activity if it is already in the task, and
        // finishing this one leaves the relaunched entry on top.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        thisActivity.startActivity(mStartActivity);
        thisActivity.finish();
	}
	
	/**
	 * 確認檔案是否為書本資料夾
	 * @param _file
	 * @return
	 */
	public static boolean isBookFolder(File _file)
	{
	    // Name checks are exact and case-sensitive; the ZIP root is compared by its last path
	    // segment, so "a/b/Zip" excludes a folder named "Zip". Only directories pass.
	    return (!_file.getName().equals("Log") 
	    		&& !_file.getName().equals("Download") 
	    		&& !_file.getName().equals(Config.ZipRootDirectoryPath.substring(Config.ZipRootDirectoryPath.lastIndexOf("/") + 1, Config.ZipRootDirectoryPath.length()))
	    		&& !_file.getName().equals("imagecache")
	    		&& !_file.getName().equals("AssignRead")
	    		&& !_file.getName().equals("nonBookFolder")
	    		&& !_file.getName().equals("ImportedFile")
	    		&& (_file.isDirectory()));
	}
	
	
	/**
	 * 確認書本類型資料夾是否為書本資料夾
	 * @param _rootDirectory	書本分類根目錄
	 * @param _categoryInformation
	 * @return
	 */
	public static boolean isCategoryCanBeShown(String _rootDirectory, SellingCategoryData _categoryInformation)
	{
	    // The folder path is built by plain concatenation, so _rootDirectory must end with a
	    // separator. Categories are filtered both by reserved folder names and by category type.
	    File file = new File(_rootDirectory + _categoryInformation.getFoldName());
		return (!_categoryInformation.getFoldName().equals("Log")
				&& !_categoryInformation.getFoldName().equals(Config.ZipRootDirectoryPath.substring(Config.ZipRootDirectoryPath.lastIndexOf("/") + 1, Config.ZipRootDirectoryPath.length()))
				&& file.isDirectory() 
				&& !_categoryInformation.getFoldName().equals("imagecache")
				&& !_categoryInformation.getFoldName().equals("ImportedFile")
				&& !_categoryInformation.getCateType().equals("GoEzB")
				&& !_categoryInformation.getCateType().equals("AssignRead")
				&& !_categoryInformation.getCateType().equals("Video")
				&& !_categoryInformation.getCateType().equals("Sale"));
	}
	
	public static double getAngle(Point _p1, Point _p2)
	{
	      // 取得兩點橫座標的差
		_p2.x = _p2.x - _p1.x; 
	      // 取得兩點縱座標的差
		_p2.y = _p2.y - _p1.y; 
	      
		  // Coincident points give 0/0.0, which is NaN; the clamps below leave NaN as it is, so
		  // the result is NaN.
		  double Cos = _p2.x / Math.sqrt(_p2.x * _p2.x + _p2.y * _p2.y);

	      // Clamping keeps rounding from pushing the cosine outside [-1, 1], where acos would
	      // return NaN.
	      if (Cos < -1) 
	    	  Cos = -1.0d;
	      else if (Cos > 1) 
	    	  Cos = 1.0d;

	      double Angle = 180 / Math.PI * Math.acos(Cos);

	      // acos covers only 0 to 180, so the sign of y picks the half: vector (0,10) gives 90,
	      // (0,-10) gives -90, which the next line turns into 270.
	      if (_p2.y <= 0) 
	    	  Angle = -Angle;
	      // 通過轉換將角度調整成0到360之間的值
	      Angle = (360 + Angle) % 360; 

	      return Angle;
	}
	
	/**
	 * 取得書的編輯者資訊
	 * @param _context
	 * @param _strBookPath
	 * @param bIsShowDialog	是否顯示Dialog
	 * @return
	 */
	public static String getBookEditorInformation(Context _context, String _strBookPath, boolean bIsShowDialog)
	{
		String strEditorVersion = "";
		
		File fBookDir = new File(_strBookPath);
		File[] childFileList = fBookDir.listFiles();

		if (childFileList != null)
		{
			for (int i = 0; i < childFileList.length; i++)
			{
				// The name is the part after the last '/'; any entry whose name contains
				// "index.dat" triggers parsing, but the file parsed is always
				// _strBookPath/index.dat.
				String name = childFileList[i].getAbsolutePath().substring(childFileList[i].getAbsolutePath().lastIndexOf('/')+1, childFileList[i].getAbsolutePath().length());
				
				//偵測到index.dat
				if(name.contains("index.dat"))
				{
					try
					{
						// 利用SAX parser進行剖析XML
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						IndexXmlPaser handler = new IndexXmlPaser(_context);
						String strBookXmlPath = _strBookPath + File.separator + "index.dat";
						// Get the xml file
						FileInputStream is = new FileInputStream(new File(strBookXmlPath));
						try
						{
							parser.parse(is, handler);
							// 取得編輯者，解開aes加密
							strEditorVersion = AESEncryptor.decrpytString(handler.getEditorVersion(), "AES_KEY_PLACEHOLDER");
							
							if (bIsShowDialog)
							{
								AlertDialog.Builder alertDlg = new AlertDialog.Builder(_context);
								alertDlg.setTitle(getString("information", "資訊"));
								alertDlg.setMessage("Editor " + strEditorVersion);
								alertDlg.setPositiveButton(getString("okMsg", "確定"), null);
								alertDlg.show();
							}
							// Returns on the first successful parse; a failure is logged and the
							// loop moves on to the next matching entry, and "" comes back if none
							// succeeds.
							return strEditorVersion;
						}
						catch (Exception e)
						{
							DebugMessage.errorLog(DEV, "書本資訊", "Exception: "+e.toString());
						}
					}
					catch (ParserConfigurationException e)
					{
						DebugMessage.errorLog(DEV, "書本資訊", "ParserConfigurationException " + e.toString());
					}
					catch (SAXException e)
					{
						DebugMessage.errorLog(DEV, "書本資訊", "SAXException " + e.toString());
					}
					catch (IOException e)
					{
						DebugMessage.errorLog(DEV, "書本資訊", "IOException " + e.toString());
					}
				}
			}
		}
		
		return "";
	}
	
	/**
	 * 秀出進度訊息
	 * @param _context
	 * @param _type
	 * @param _message
	 * @param _isCancelable
	 */
	public static void showWaitingMessage(final Context _context, final int _type, final String _message, final boolean _isCancelable)
	{
	    Activity activity = (Activity)_context;
		// Dialog work is posted to the UI thread, so this may be called from a background thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Type 1 replaces any dialog already shown with a new spinner, type 0 only
					// dismisses it, and any other value does nothing; GlobalSetting.progressDialog
					// is the single shared dialog.
					if (_type == 1)
					{
						if (GlobalSetting.progressDialog != null)//這裡用程式強制停止載入提示
						{
							GlobalSetting.progressDialog.dismiss();
							GlobalSetting.progressDialog = null;
						}

						GlobalSetting.progressDialog = new ProgressDialog(_context);
						GlobalSetting.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						GlobalSetting.progressDialog.setCancelable(_isCancelable);
						// A null or empty message falls back to the localized "loadingpleasewait"
						// string.
						if (_message != null && !_message.equals(""))
						{
							GlobalSetting.progressDialog.setMessage(_message);// 顯示等待畫面
						}
						else
						{
							GlobalSetting.progressDialog.setMessage(Utility.getString("loadingpleasewait", "載入中，請稍候！"));// 顯示等待畫面
						}

						if (!GlobalSetting.progressDialog.isShowing())
						{
							GlobalSetting.progressDialog.show();
						}
					}
					if (_type == 0)
					{
						if (GlobalSetting.progressDialog != null)
						{
							GlobalSetting.progressDialog.dismiss();// 消 失 等待畫面
							GlobalSetting.progressDialog = null;
						}
					}
				}
				catch(Exception ex)
				{
					DebugMessage.errorLog(DEV, "showWaitingMessage", "Exceptioin: "+ex.toString());
				}
			}
		});
	}
	
}
