/*
 * Dropbox screen for downloading. It builds its list view, resets the shared folder path to the
 * root value "", and initializes the client with the token saved in preferences, which also starts
 * the first folder load.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class DropboxDownloadActivity extends DropboxActivity {
	private DropboxDownloadActivity dropboxDownloadActivity = null;
	public String folderName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dropboxDownloadActivity = this;
		// Assigned before initAndLoadData, because the load callback updates this view.
		dropboxFileListView = new DropboxFileListView(this, false);
    	setContentView(dropboxFileListView);
    	CURRENT_FOLDER_PATH = "";
        SharedPreferences prefs = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
        String accessToken = prefs.getString("dropboxAccessToken", null);  
        // log only whether a token is stored, never the token itself
        Log.e("accessToken", " "+(accessToken != null));
        // A missing token arrives here as null and is passed on unchanged.
        initAndLoadData(accessToken);
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();	
		// Published on every resume, because the base class shows its dialogs and waiting messages
		// on GlobalSetting.currentActivity.
		GlobalSetting.currentActivity = dropboxDownloadActivity;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();	
	}	
}
