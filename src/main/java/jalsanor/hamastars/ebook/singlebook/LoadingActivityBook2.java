/*
 * Verifies the app, then always opens the Book2 reader from a copy of the bundled assets. onCreate
 * fills the shared Config state and fixes singleBookRootPath to Config.Book2. If the saved
 * VALIDATION flag is true it posts to verifyFinishHandler at once; otherwise it hands that handler
 * to LibraryValidationWebService.doVerify. verifyFinishHandler copies assets/Resource to external
 * storage on a worker thread, and mHandler then points Config at that folder and starts Main on
 * the main thread.
 */
package jalsanor.hamastars.ebook.singlebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import jalsanor.hamastars.ebook.utility.LibraryValidationWebService;

/*LoadingActivityBook2
 * 驗證後, 把Assets的Resource目錄複製到SDCARD, 再開啟 Book2 的reader
 * */
public class LoadingActivityBook2 extends Activity{

String								DEV	= "LoadingActivityBook2";

private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialog = ProgressDialog.show(LoadingActivityBook2.this, "開啟中...", "正在解析檔案,請稍後！");
		dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER) ;  
		Config.PackageName = this.getPackageName();
		Config.assetManager = getAssets();
		Config.osVersion = Integer.valueOf(Build.VERSION.SDK);
		Config.setPlatForm(Config.osVersion,this);
		Config.setVersion(this.getPackageName(), this);
		Config.setDirectoryPath(this.getPackageName(), this);

		Config.setStrings(this);
		if(Config.commonThread == null)
			Config.commonThread = new CommonThread(null);
		// Set before verification, so it holds for every route into Main.
		Config.singleBookRootPath=Config.Book2+"/";
		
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
			vship.verifyFinishHandler = verifyFinishHandler;
			vship.doVerify(this.getPackageName());	
		
		}
	}
	/**
	 * Must build the same path CopyAssets writes to, SDCardRoot/NewRootDirectoryPath/first package
	 * segment, so Main reads the copied files.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {  
        	Log.d(DEV, "開始handleMessage");
        	String rootDir= getPackageName().substring(0,getPackageName().indexOf('.'));
        	Config.setTargetDirectoryPath(Config.SDCardRoot+"/"+Config.NewRootDirectoryPath+"/"+rootDir);
        	Config.resourceIsSingleBook = true;
        	Intent intent = new Intent();	  
	    	intent.setClass(LoadingActivityBook2.this, Main.class);		
	    	startActivity(intent);
	    	finish();
	    	Log.d(DEV, "LoadActivity關閉");
        	// The worker thread sends what 0, so the spinner is dismissed on this path.
        	if(msg.what == 0)
        	{
        		dialog.dismiss();        		
        	}
        }
    };	
    
	/**
	 * Ignores the message and makes no openType choice: every finished verification starts the
	 * copy.
	 */
	private Handler verifyFinishHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			new Thread(new Runnable() {
				public void run() {
					Message m = new Message();
			        m.what = 0;
					// The message is sent only after the copy returns, so Main starts only after
					// the files are in place.
					CopyAssets();
					mHandler.sendMessage(m);
					
					}
			}).start();
		}

	};
	
	/**
	 * Reads the fixed top-level Resource asset folder, skips images, XML and MP3 files, and copies
	 * the rest only when the target file is not already present.
	 */
	private void CopyAssets() {
		
		AssetManager assetManager = getAssets();		
		String[] files = null;
		
		try {			
			
			files = assetManager.list("Resource");
			
		} catch (IOException e) {
			Log.e(DEV, e.getMessage());
		}
		
		String rootDir= getPackageName().substring(0,getPackageName().indexOf('.'));
		
		// The target folder sits under NewRootDirectoryPath, one level deeper than the folder
		// LoadingActivity copies into.
		File fp = new File(Config.SDCardRoot+"/"+Config.NewRootDirectoryPath+"/"+rootDir);
		Log.d(DEV, "fp="+fp.getAbsolutePath());
		if(!fp.exists())
        {
        	fp.mkdirs();
        	Log.d(DEV, "fp mkdirs");         	
        }	
        
		for(String filename : files) {
			Log.d(DEV, "load file path=" + filename );
			
			// For example, "page.PNG" gives "png" and is skipped, while a name without a dot
			// yields the whole name and is copied.
			String fname = filename.substring( filename.lastIndexOf('.')+1, filename.length() );			
			fname=fname.toLowerCase();
			
			if(fname.equals("jpg")||fname.equals("png")||fname.equals("gif")||fname.equals("xml")||fname.equals("mp3"))
			{
				Log.d(DEV, "file: "+filename+" skip");
				continue;
			}				
			
			fname = filename.substring( filename.lastIndexOf("/")+1, filename.length() );			
			
			Log.d(DEV, "fname="+fname);
			File file = new File(Config.SDCardRoot+"/"+Config.NewRootDirectoryPath+"/"+rootDir+"/"+fname);
			
			// Existing files are kept, so an updated asset does not replace an older copy.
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
					in = assetManager.open("Resource/"+filename);
					out = new FileOutputStream(Config.SDCardRoot+"/"+Config.NewRootDirectoryPath+"/"+rootDir+"/"+fname);				
					copyFile(in, out);
				    in.close();
				    in = null;
				    out.flush();
				    out.close();
				    out = null;
				} catch (Exception e) {
					// Streams are closed only on success, so a failed copy can leave them open; the
					// partly written file is removed so it is copied again next time.
					file.delete();
					Log.e(DEV, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Reads up to 1024 bytes at a time and writes exactly the count read until -1 signals end of
	 * stream; closing is left to CopyAssets.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}  
}
