/*
 * Deletes one Dropbox path in the background and reports back on the UI thread. doInBackground
 * passes params[0] to deleteV2 and stores any exception it catches. onPostExecute then calls
 * onError if an exception was stored, and onCleaned with the result otherwise.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

class CleanFolderTask extends AsyncTask<String, Void, DeleteResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread and read in onPostExecute; a non-null value means the result is
     * null and must be ignored.
     */
    private Exception mException;

    public interface Callback {
        void onCleaned(DeleteResult result);
        void onError(Exception e);
    }

    public CleanFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(DeleteResult result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onCleaned(result);
        }
    }

    @Override
    protected DeleteResult doInBackground(String... params) {
        try {
            return mDbxClient.files().deleteV2(params[0]);
        }
        catch (Exception e)
        {
            mException = e;
        }
        return null;
    }
}
