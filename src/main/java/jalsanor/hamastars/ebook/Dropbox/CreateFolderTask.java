/*
 * Creates one Dropbox folder in the background and reports back on the UI thread. A stored
 * exception routes the result to onError, and a successful call goes to onUploaded.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;

import java.io.File;

class CreateFolderTask extends AsyncTask<String, Void, CreateFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploaded(CreateFolderResult result);
        void onError(Exception e);
    }

    public CreateFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(CreateFolderResult result) {
        super.onPostExecute(result);
        
        if (mException != null) {
        	mCallback.onError(mException);
        } else {
        mCallback.onUploaded(result);
        }
    }

    @Override
    protected CreateFolderResult doInBackground(String... params) {
        try {
            // The name is joined to the shared current folder path. For example,
            // CURRENT_FOLDER_PATH "" and name "Books" give "/Books", because File.separator is "/"
            // on Android.
            return mDbxClient.files().createFolderV2(DropboxActivity.CURRENT_FOLDER_PATH+ File.separator + params[0]);
        }
        catch (Exception e)
        {
       	 mException = e;
        }
        return null;
    }
}
