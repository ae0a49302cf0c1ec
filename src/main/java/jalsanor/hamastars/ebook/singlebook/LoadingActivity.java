/*
 * Runs the verification step, then opens either the bookcase or a single-book reader, chosen by
 * the static openType. onCreate shows a spinner and fills the shared Config fields. If the saved
 * VALIDATION preference is true it posts to verifyFinishHandler at once; otherwise it hands that
 * handler to LibraryValidationWebService.doVerify. verifyFinishHandler reads openType. BookCase
 * starts FliperBookCase, and SDcardBook points Config at userAsignedTargetBook and starts Main.
 * AssetsBook copies bundled assets to external storage on a worker thread, then mHandler starts
 * Main on the main thread. openType is read only when that handler runs, so it must be set before
 * verification finishes.
 */
package jalsanor.hamastars.ebook.singlebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LibraryValidationWebService;
import jalsanor.hamastars.ebook.utility.Utility;

/*LoadingActivity
 * 把服務驗證 , 開一本電子書 的reader, 全部集中在一個Activity中, OpenType 就是指資料類型
 * 這個activity開啟的方式 有以下三種 
 * 書櫃 
 * 單本書(從Assets目錄) 
 * 單本書(從SDCARD(外接裝置) 目錄)
 * 每一種都要先經過驗證服務
 * */
public class LoadingActivity extends Activity{

String								DEV	= "LoadingActivity";
/**
 * Static, so it is shared by every instance; it defaults to BookCase and is read only inside
 * verifyFinishHandler.
 */
public static OpenType openType  = OpenType.BookCase;
public enum OpenType{
	BookCase,
	AssetsBook,
	SDcardBook
}
/**
 * Spinner shown in onCreate; BookCase and SDcardBook dismiss it directly, and AssetsBook dismisses
 * it from mHandler after the copy.
 */
private ProgressDialog dialog;
Context 	context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =this;

		dialog = ProgressDialog.show(LoadingActivity.this, "開啟中...", "驗證與解析中,請稍後！");
		dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER) ;  
		// Config is static shared state, so these assignments must run before any handler reads
		// them; osVersion is set before setPlatForm, which receives it.
		Config.PackageName = this.getPackageName();
		Config.assetManager = getAssets();
		Config.osVersion = Integer.valueOf(Build.VERSION.SDK);
		Config.setPlatForm(Config.osVersion,this);
		Config.setVersion(this.getPackageName(), this);
		Config.setDirectoryPath(this.getPackageName(), this);

		Config.setStrings(this);
		new CheckDeviceLayout(this);
		// Created only once per process, so later launches reuse the existing CommonThread.
		if(Config.commonThread == null)
			Config.commonThread = new CommonThread(null);
		
		// The flag is stored as a string; a missing key yields "false", and any value other than
		// "true", in any letter case, parses to false.
		boolean validation = Boolean.parseBoolean(getSharedPreferences(Config.sharedPreferenceName,
				Context.MODE_PRIVATE).getString("VALIDATION", "false"));
		if(validation)
		{
			Log.d(DEV, " SharedPreferences validation is true");
			verifyFinishHandler.sendEmptyMessage(0);
		}
		else 
			{
			Log.d(DEV, " SharedPreferences validation is false");
			LibraryValidationWebService vship =new LibraryValidationWebService(
					this);
			// The service gets the same handler the cached path uses, so both routes can end in
			// the same openType branching.
			vship.verifyFinishHandler = verifyFinishHandler;
			vship.doVerify(this.getPackageName());	
		
		}
	}
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
        	Log.d(DEV, "開始handleMessage");
        	// Takes the package name up to its first dot, e.g. "com.example.reader" gives "com";
        	// this relies on the name containing a dot.
        	String rootDir= getPackageName().substring(0,getPackageName().indexOf('.'));
        	Config.setTargetDirectoryPath(Config.SDCardRoot+"/"+rootDir);
        	Config.resourceIsSingleBook = true;
        	Intent intent = new Intent();	  
	    	intent.setClass(LoadingActivity.this, Main.class);		
	    	startActivity(intent);
	    	finish();
        	// The copy thread sends what 0, so the spinner is dismissed on that path.
        	if(msg.what == 0)
        	{
        		dialog.dismiss();
        	}
        }
    };	
    
	private Handler verifyFinishHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			if (openType == OpenType.BookCase) {
				dialog.dismiss();
				Config.resourceIsSingleBook = false;

				Intent intent = new Intent();
				intent.setClass(context, FliperBookCase.class);

				context.startActivity(intent);
				finish();
			} else if (openType == OpenType.AssetsBook) {
				// A null or empty folder cannot locate the assets, so a non-cancelable alert is
				// shown whose button finishes the activity, and no copy starts.
				if(Config.userAsignedFolder == null || Config.userAsignedFolder.equals("")){
					AlertDialog.Builder booksetPathError = new AlertDialog.Builder(
							context);
					booksetPathError
							.setTitle("userAsignedFolder 路徑設定錯誤: " + Config.userAsignedFolder);
					booksetPathError.setCancelable(false);
					booksetPathError.setPositiveButton(Utility.getString("okMsg",
							"確定"), OK);
					booksetPathError.show();
					return;
				}
				Config.singleBookRootPath = Config.userAsignedFolder+"/";

				// Copying runs off the main thread, and the result returns through mHandler so the
				// activity start and dialog dismissal happen on the main thread.
				new Thread(new Runnable() {
					public void run() {
						
						CopyAssets();
						Message m = new Message();
				        m.what = 0;
						mHandler.sendMessage(m);
						
						}
				}).start();
				
			} else if (openType == OpenType.SDcardBook) {
				dialog.dismiss();
				Config.resourceIsSingleBook = false;
				Config.setTargetDirectoryPath(Config.userAsignedTargetBook);
				Intent intent2 = new Intent();
				intent2.setClass(context, Main.class);
				context.startActivity(intent2);
				LoadingActivity.this.finish();
			}
		}

	};
	public DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			LoadingActivity.this.finish();
		}

	};

	/**
	 * Copies each entry of userAsignedFolder/Resource, except images, XML and MP3 files, into a
	 * folder named after the first package-name segment under Config.SDCardRoot. Files already
	 * there are kept, so repeated launches copy only what is missing.
	 */
	private void CopyAssets() {
		
		AssetManager assetManager = getAssets();		
		String[] files = null;
		
		try {			
			
			files = assetManager.list(Config.userAsignedFolder + "/Resource");
			
		} catch (IOException e) {
			Log.e(DEV, e.getMessage());
		}
		
		String rootDir= getPackageName().substring(0,getPackageName().indexOf('.'));
		
		File fp = new File(Config.SDCardRoot+"/"+rootDir);
		Log.d(DEV, "fp="+fp.getAbsolutePath());
		if(!fp.exists())
        {
        	fp.mkdirs();
        	Log.d(DEV, "fp mkdirs");         	
        }	
        
		for(String filename : files) {
			Log.d(DEV, "load file path=" + filename );
			
			// The extension is the text after the last dot, lowercased: "Cover.JPG" gives "jpg"
			// and is skipped, while a name with no dot yields the whole name and is copied.
			String fname = filename.substring( filename.lastIndexOf('.')+1, filename.length() );			
			fname=fname.toLowerCase();
			
			if(fname.equals("jpg")||fname.equals("png")||fname.equals("gif")||fname.equals("xml")||fname.equals("mp3"))
			{
				Log.d(DEV, "file: "+filename+" skip");
				continue;
			}				
			
			fname = filename.substring( filename.lastIndexOf("/")+1, filename.length() );			
			
			Log.d(DEV, "fname="+fname);
			File file = new File(Config.SDCardRoot+"/"+rootDir+"/"+fname);
			
			if (!file.exists())
			{
				try {
					if(file.createNewFile())
						Log.d(DEV, "create file success");
				} catch(IOException e) {
					e.printStackTrace();
					Log.e(DEV, "IOException e="+e.toString());
				}
				
				InputStream in = null;
			    OutputStream out = null;
				try {
					in = assetManager.open(Config.userAsignedFolder+"/Resource/"+filename);
					out = new FileOutputStream(Config.SDCardRoot+"/"+rootDir+"/"+fname);				
					copyFile(in, out);
				    in.close();
				    in = null;
				    out.flush();
				    out.close();
				    out = null;
				} catch (Exception e) {
					// Streams are closed on success; on failure they are closed here and the partly
					// written file is removed so a later launch copies it again.
					try { if (in != null) in.close(); } catch (IOException ignored) {}
					try { if (out != null) out.close(); } catch (IOException ignored) {}
					file.delete();
					Log.e(DEV, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Moves data in 1024-byte chunks until read returns -1, writing only the count just read: a
	 * 2500-byte asset is written as 1024, 1024 and 452 bytes. It leaves both streams open for the
	 * caller to close.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}  
}
