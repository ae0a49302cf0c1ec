/*
 * Base activity for the Dropbox screens. It sets up a full-screen window, initializes the shared
 * client from an access token, and offers helpers that each start one background task. Those
 * helpers route results to dropboxFileListView, or show an error dialog on
 * GlobalSetting.currentActivity. Subclasses must assign dropboxFileListView and set
 * GlobalSetting.currentActivity before any helper runs, because every callback uses both.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import jalsanor.hamastars.ebook.Dropbox.DropboxTask.CleanFolderTask;
import jalsanor.hamastars.ebook.Dropbox.DropboxTask.CreateFolderTask;
import jalsanor.hamastars.ebook.Dropbox.DropboxTask.DeleteFileTask;
import jalsanor.hamastars.ebook.Dropbox.DropboxTask.DownloadFolderFileTask;
import jalsanor.hamastars.ebook.Dropbox.DropboxTask.ListFolderTask;
import jalsanor.hamastars.ebook.Dropbox.DropboxTask.UploadFileTask;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

public abstract class DropboxActivity extends Activity {

	public DropboxFileListView dropboxFileListView = null;
    /**
     * Static, so every DropboxActivity and every reader of DropboxActivity.CURRENT_FOLDER_PATH
     * share it. Subclasses reset it on creation, as DropboxDownloadActivity does with "".
     */
    public static String CURRENT_FOLDER_PATH = "";    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// The screen size is published in the global Config for other code to use.
    	Config.ScreenWidth = Utility.getScreenSize(this)[0];
    	Config.ScreenHeight = Utility.getScreenSize(this)[1];

	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }	
	
	protected void initAndLoadData(String accessToken) 
	{
        // Order matters: getClient throws IllegalStateException until init has run. init also
        // keeps an existing client, so a different token has no effect until
        // DropboxClientFactory.logout.
        DropboxClientFactory.init(accessToken);
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
        // Starts with the empty path, the same value CURRENT_FOLDER_PATH starts with.
        loadData("");
    }	
	
	protected void loadData(String currentFolderPath) 
    {
		Utility.showWaitingMessage(GlobalSetting.currentActivity, 1, "", false);
		ListFolderTask currentFolderTask = new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback()
		{
	        @Override
	        public void onDataLoaded(ListFolderResult result) 
	        {
	        	dropboxFileListView.updateList(result);
	        }

	        @Override
	        public void onError(Exception e) 
	        {
	        	// Closes the waiting message opened in loadData before showing the error.
	        	Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", false);
	            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
	            builder.setTitle("錯誤");
	            builder.setMessage(e.toString());
	            builder.setNeutralButton("確定", null);
	            builder.show();
	        }
	    });
		
		currentFolderTask.execute(currentFolderPath);
    }    
	
    protected void createFolder(String folderName)
    {
		Utility.showWaitingMessage(GlobalSetting.currentActivity, 1, "建立中，請稍候...", false);
		CreateFolderTask folderTask = new CreateFolderTask(DropboxClientFactory.getClient(), new CreateFolderTask.Callback() 
		{
	        @Override
	        public void onUploaded(CreateFolderResult result) 
	        {
	        	// Records the new folder's metadata on the list view, then reloads the current
	        	// folder so the new entry appears in the list.
	        	dropboxFileListView.currentCreatedFolderMetadata = result.getMetadata();
	        	loadData(DropboxActivity.CURRENT_FOLDER_PATH);
	        }

	        @Override
	        public void onError(Exception e) 
	        {
	        	Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", false);
	            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
	            builder.setTitle("錯誤");
	            builder.setMessage(e.toString());
	            builder.setNeutralButton("確定", null);
	            builder.show();
	        }
	    });
		
		folderTask.execute(folderName);
    }	
    
	protected void deleteFile(Metadata delMetadata)
	{
    	// On success, removes the entry's view from the list instead of reloading the folder.
    	Utility.showWaitingMessage(GlobalSetting.currentActivity, 1, "刪除中，請稍候...", false);
    	DeleteFileTask delTask = new DeleteFileTask(DropboxClientFactory.getClient(),
    	new DeleteFileTask.Callback() 
    	{
             @Override
             public void onDeleted(DeleteResult result) 
             {
            	 Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", false);
            	 dropboxFileListView.removeFileView();
             }

             @Override
             public void onError(Exception e) 
             {
            	 Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "", false);
            	 AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
 	            builder.setTitle("錯誤");
 	            builder.setMessage(e.toString());
 	            builder.setNeutralButton("確定", null);
 	            builder.show();
             }
         });
		 // The task receives the lowercase path taken from the metadata.
		 delTask.execute(delMetadata.getPathLower());    	
	}    
	
	/**
	 * Upload starts only after the delete succeeds. On success the progress view advances and
	 * uploadFile runs; on failure the progress is cancelled with a message. isAutoRun is passed
	 * through to the task unchanged.
	 */
	protected void cleanFolder(boolean isAutoRun, Metadata cleanMetadata)
	{
    	CleanFolderTask cleanTask = new CleanFolderTask(DropboxClientFactory.getClient(),
    	new CleanFolderTask.Callback() 
    	{
             @Override
             public void onCleaned() 
             {
            	 dropboxFileListView.updateUploadProgress(true, false, false);
            	 uploadFile();
             }

             @Override
             public void onError(Exception e) 
             {
            	 dropboxFileListView.cancelProgress(true, "上傳失敗");
             }
         }, isAutoRun);
		 cleanTask.execute(cleanMetadata.getPathLower());     	
	}
	
	protected void uploadFile()
	{
        // Both callbacks are empty, so this method reacts to neither completion nor failure.
        UploadFileTask uploadTask = new UploadFileTask(GlobalSetting.currentActivity, DropboxClientFactory.getClient(), new UploadFileTask.Callback() 
    	{
             @Override
             public void onUploadComplete() 
             {
             }

             @Override
             public void onError(Exception e) 
             {
             }
         });     	
         uploadTask.execute();    	
	}
	
	protected void downloadFolderFile(String folderName, DropboxFileListView dropboxFileListView)
	{
		// Uses the list view passed in by the caller, which need not be the dropboxFileListView
		// field; both callbacks are empty.
		DownloadFolderFileTask downloadTask = new DownloadFolderFileTask(DropboxClientFactory.getClient(), new DownloadFolderFileTask.Callback() 
    	{
             @Override
             public void onDownloaded() 
             {
             }

             @Override
             public void onError(Exception e) 
             {
             }
         }, dropboxFileListView);
		 downloadTask.execute(folderName);    	
	}
	
    /**
     * Checks only that a string is stored under "dropboxAccessToken" in the private preferences,
     * not whether the token still works.
     */
    protected boolean hasToken() 
    {
        SharedPreferences prefs = getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
        String accessToken = prefs.getString("dropboxAccessToken", null);
        return accessToken != null;
    }	
}
