/*
 * Creates one Dropbox folder off the main thread, inside the shared current folder path of
 * DropboxActivity. It hands the result, or the caught exception, back through the callback on the
 * main thread.
 */
package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;

import java.io.File;

import jalsanor.hamastars.ebook.Dropbox.DropboxActivity;

public class CreateFolderTask extends AsyncTask<String, Void, CreateFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final CreateFolderTask.Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploaded(CreateFolderResult result);

        void onError(Exception e);
    }

    public CreateFolderTask(DbxClientV2 dbxClient, CreateFolderTask.Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(CreateFolderResult result) {
        super.onPostExecute(result);

        // On failure the result passed in is null, so only the error branch runs.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploaded(result);
        }
    }

    @Override
    protected CreateFolderResult doInBackground(String... params) {
        CreateFolderResult createFolderResult = null;

        try {
            String folderName = params[0].trim();

            // Surrounding spaces are trimmed from the name; with CURRENT_FOLDER_PATH empty and the
            // name " Notes ", the path becomes /Notes at the Dropbox root.
            createFolderResult = mDbxClient.files().createFolderV2(DropboxActivity.CURRENT_FOLDER_PATH + File.separator + folderName);
        } catch (Exception e) {
            mException = e;
        }

        return createFolderResult;
    }
}
