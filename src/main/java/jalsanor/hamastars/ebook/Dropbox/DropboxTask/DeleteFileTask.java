/*
 * Deletes one Dropbox file or folder off the main thread and reports the DeleteResult, or the
 * exception the call threw, to the callback on the main thread.
 */
package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

public class DeleteFileTask extends AsyncTask<String, Void, DeleteResult> {

    private final DbxClientV2 mDbxClient;
    private final DeleteFileTask.Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDeleted(DeleteResult result);

        void onError(Exception e);
    }

    public DeleteFileTask(DbxClientV2 dbxClient, DeleteFileTask.Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(DeleteResult result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDeleted(result);
        }
    }

    @Override
    protected DeleteResult doInBackground(String... params) {
        DeleteResult deleteResult = null;

        try {
            // The parameter is used as the complete Dropbox path, unlike CreateFolderTask, which
            // prefixes the current folder; on failure deleteResult stays null and onError is
            // called instead.
            String fullPath = params[0];
            deleteResult = mDbxClient.files().deleteV2(fullPath);
        } catch (Exception e) {
            mException = e;
        }

        return deleteResult;
    }
}
