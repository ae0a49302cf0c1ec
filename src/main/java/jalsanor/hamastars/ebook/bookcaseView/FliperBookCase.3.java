package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dropbox.core.android.Auth;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.BookReadCount.CountController;
import jalsanor.hamastars.ebook.Dropbox.DropboxSignInActivity;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.BookListSAXParser;
import jalsanor.hamastars.ebook.Loader.BookListXml;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Loader.Unzipper;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public class FliperBookCase extends Activity {

	public static boolean IsGoEzB_BookCase = false;

	ProgressDialog pd;
	private String signinType;// sign-in type, e.g. dropbox
	private boolean isAllsearch; // search all books from the root booklist.xml

	private MarqueeLayer marqueeLayout;
	public static Bundle offsetDownloadingBundle;
	public int categoryState;

	public static Hashtable<String, ImgObjPackage> ImgObjDic = new Hashtable<String, ImgObjPackage>();
	File RootDirectory;

	public static BookListXml bookList;
	public static BookListXml MarkbookList; // for eBag eBookmarks Category
	public static Loader loader;
	private Unzipper unipper;
	private ArrayList<BookCaseLayer> Layrlist;

	public RelativeLayout filperbookcase;
	private RelativeLayout topBarLayout;

	public Context activity;
	public Handler loadingThread;
	public ArrayList<BookCache.BookXmlData> XmlList;
	public ArrayList<BookCache.BookXmlData> XmlListBack;
	public static MovingBook movingBook;

	private String returnUrl;

	private void setDecryptAESKey() {
		// load cipherKey from SharedPreferences
		SharedPreferences sp = activity.getSharedPreferences(
				Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// A stored key that is present but empty counts as missing. In that case a new key is
		// requested through loadingThread and sp.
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
		Intent i = new Intent();
	    String filePath = null;
	    Bundle extras = intent.getExtras();
		// An explicit "importedFilePath" extra takes priority. If it is absent, the EXTRA_STREAM
		// Uri is used, and then the intent's data Uri.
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
        // The path is forwarded only when it is longer than 11 characters, so shorter paths start
        // the bookcase with no "uri" extra.
        if(filePath!=null && filePath.length()>11) {
            Log.d("FliperBookCase", "onNewIntent uri = "+filePath);
            i.putExtra("uri", filePath);
        }
		// The activity restarts itself instead of handling the path in place, so the new instance
		// reads "uri" through its normal start-up path.
		i.setClass(FliperBookCase.this, FliperBookCase.class);
		finish();
		startActivity(i);
	}

	/* restore the saved download queue */
	private void reBuildDownloadQueue() {
		DebugMessage.functionLog("FliperBookCase", "reBuildDownloadQueue");

		SharedPreferences sp = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		if (sp.contains("DownloadQueue")) {
			Set<String> downloadQueueSet = sp.getStringSet("DownloadQueue", new HashSet<String>());
			Log.d("FliperBookCase", "SharedPreferences.downloadQueueSet.size = "+downloadQueueSet.size());
			if (downloadQueueSet.size() != 0) {
				// Rebuilds only when the in-memory queue is null or empty, so a queue still live
				// in this process is never overwritten. The saved key is removed below in either
				// case.
				if (DownloadQueue.downloadURLQueue == null || DownloadQueue.downloadURLQueue.size() == 0) {
					DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
			        DownLoader downloader = new DownLoader(activity);
			        Iterator<String> iterator = downloadQueueSet.iterator();
			        ArrayList<String> queueDataStrList = new ArrayList<String>();
			        while (iterator.hasNext()) {
			        	String queueDataStr = iterator.next();
			        	queueDataStrList.add(queueDataStr);
			        }
			        // Walks the saved entries from last to first, so their order follows the
			        // reverse of whatever order the set iterator returned. A HashSet-backed
			        // preference keeps no saved order, so the restored queue order is not the
			        // order in which books were first queued.
			        for (int i = queueDataStrList.size()-1; i >= 0; i--) {
			        	String queueDataStr = queueDataStrList.get(i);
			        	// Each entry has the form
			        	// "queuePosition;urlPath;categoryPath;dlOffset;dlTotal", as written in
			        	// onDestroy. Index 0 is never read, so a book's restored place does not
			        	// come from its saved position.
			        	String[] queueData = queueDataStr.split(";");
			        	Log.d("FliperBookCase", "queueData = "+queueDataStr);
			        	// An entry with fewer than five fields cannot supply offset and total, so
			        	// it is skipped rather than failing on a missing index.
			        	if (queueData.length < 5) {
			        		continue;
			        	}
			        	try {
			        		// filter complete download book
							if ( Integer.parseInt(queueData[3]) == Integer.parseInt(queueData[4]) && (Integer.parseInt(queueData[3])>0) ) {
								continue;
							}
				        	DownloadingBook book = new DownloadingBook(queueData[1], queueData[2], "");
				        	// The new thread is built with the saved offset and total, so the
				        	// download can continue from the byte where it was paused.
				        	DownLoader.MyDownloadThread thread = downloader.new MyDownloadThread(Integer.parseInt(queueData[3]), Integer.parseInt(queueData[4]), book.getUrlPath());
				        	book.setDownloadThread(thread);
							DownloadQueue.downloadURLQueue.add(book);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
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
		// This point is reached only when the saved set was non-empty. The key is removed so the
		// same entries are not restored a second time on the next launch.
		SharedPreferences.Editor spEd = sp.edit();
		spEd.remove("DownloadQueue");
		spEd.commit();
	}

	private void initialLCdecrypt() {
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
					// Each line must contain at least three tab-separated fields. If it has fewer,
					// nextToken throws, the catch below ends the loop, and the stream is not
					// closed.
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
		// signinType must be set before onResume runs, or this line throws a NullPointerException.
		if(signinType.equals("dropbox")){
			SharedPreferences mPrefs = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
			String accessToken = mPrefs.getString("dropboxAccessToken", null);
			// A stored token takes priority. The Dropbox Auth token is used only to fill an empty
			// preference.
			if (accessToken == null) {
				accessToken = Auth.getOAuth2Token();
				if (accessToken != null) {
					mPrefs.edit().putString("dropboxAccessToken", accessToken).apply();
				}
			}
			String uid = Auth.getUid();
			String savedUid = mPrefs.getString("dropboxUserID", null);
			// The user id is written only when it changed, which avoids a redundant preference
			// write on every resume.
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
		// This is cleared on pause so that onResume can tell which activity was last in front.
		GlobalSetting.currentActivity = null;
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
					// Stays -1 unless the bundle names a queue slot. With -1, every thread is
					// paused and every entry is saved.
					int downloadingPosition = -1;
					if(offsetDownloadingBundle != null && offsetDownloadingBundle.containsKey("DownloadingQueuePosition")){
						downloadingPosition = offsetDownloadingBundle.getInt("DownloadingQueuePosition");
						// The bundle is used once and then cleared, so a later destroy does not
						// skip a stale position.
						offsetDownloadingBundle = null;
					}
					Set<String> downloadQueueSet = new HashSet<String>();
					for (int i = 0 ; i < DownloadQueue.downloadURLQueue.size() ; i++) {
						Thread dLThread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
						if (dLThread != null && dLThread instanceof DownLoader.MyDownloadThread) {
							// The book at downloadingPosition keeps downloading and is not saved,
							// so it is not restored on the next start.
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
					// An empty set is saved on purpose. reBuildDownloadQueue sees the key, finds
					// size 0 and returns without removing the key.
					Set<String> downloadQueueSet = new HashSet<String>();
					spEd.putStringSet("DownloadQueue", downloadQueueSet);
					spEd.commit();
				}
			} else {
				Log.d("FliperBookCase", "DownloadQueue is null.");
			}
		} else {
			Log.d("FliperBookCase", "Offset download is disable.");
			if (sp.contains("DownloadQueue")) {
				spEd.remove("DownloadQueue");
				spEd.commit();
			}
		}

		if(pd!=null)
			pd.dismiss();

		super.onDestroy();
		GlobalSetting.preStateTime = System.nanoTime();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes a visible newBookV2 panel and leaves the bookcase open.
			if (GlobalSetting.newBookV2 != null && GlobalSetting.newBookV2.getVisibility() == View.VISIBLE) {
				GlobalSetting.newBookV2.setVisibility(View.GONE);
				return true;
			}
			if(!Config.isEBag && !getPackageName().equals("TWTalent.eBook") && GlobalSetting.isLogIn){
				if (Config.bookCountEnable) {
					new CountController(activity).clientServerWithoutResetLogin.start();
				}			
			}
			
			ImgObjDic.clear();
			((Activity) activity).setResult(-1);
			finish();
			System.gc();
			// returnUrl is opened after finish(). If no app can handle the URL, the exception is
			// ignored and the bookcase still closes.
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
    	Config.ScreenWidth = Utility.getScreenSize(activity)[0];
		Config.ScreenHeight = Utility.getScreenSize(activity)[1];
		
		// The moving-book view is recreated so it matches the new screen size stored just above.
		if (Config.bookCaseNormalViewEnable){
			if(movingBook != null){
				movingBook.removeAllViews();
				filperbookcase.removeView(movingBook);
				movingBook = null;
			}
			movingBook = new MovingBook(activity);
			filperbookcase.addView(movingBook);
			
		}
        
        reBuildBookCase(false, "");
	}
	
	public void reFreshAllBook() {
		XmlList.clear();
		reloadAllBook();
		initialBook();
	}

	public void loadBookList(){
		// The eBag bookmark mode loads only booklist.dat. The category and all-search paths below
		// are skipped.
		if(Config.isEBagCombineEBook &&Config.isEBagInBookMark){
			bookList = new BookListXml(RootDirectory.toString() + "/booklist.dat");
			Log.d("eBagBookList", "isEBagInBookMark =>  BookList = new BookListXml("+RootDirectory.toString()+"/booklist.dat)");
		}else {
		if(Config.isEBagCombineEBook && !Config.isEBagInBookMark){
			String Mark = Config.SDCardRoot+"/"+Config.ModifyRootDirectoryPath.toString()+"/"+Config.ElectronicBookmarks+"/booklist.dat";
			MarkbookList = new BookListXml(Mark);
			Log.d("eBagBookList", "BookList = new BookListXml("+Mark+")");
		}
		if(Config.isBookCategory){
			// All-search parses the root booklist.xml into XmlListBack and leaves bookList
			// unchanged. Each entry needs all five keys, or toString throws a
			// NullPointerException.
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
		// The type1 bar image is used as a probe. If the assets cannot open it, the background is
		// left unchanged.
		try {
			Config.assetManager.open("drawable"+File.separator+"bookcaseBg"+File.separator+"type1"+File.separator+"bar.jpg");
		} catch (IOException e) {
			return;
		}
		// The stored style defaults to 1, so a missing preference selects the type1 assets that
		// were checked above.
		int i = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).getInt("bookCaseBackgroundStyle", 1);
		topBarLayout.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseBg"+File.separator+"type"+Integer.toString(i)+File.separator+"bar.jpg")));
		for (int j = 0; j < Layrlist.size(); j++) {
			Layrlist.get(j).changeBackgroundType();
		}
		if (Config.isMarqueeEnable)
			marqueeLayout.changeBackgroundType();
	}
}
