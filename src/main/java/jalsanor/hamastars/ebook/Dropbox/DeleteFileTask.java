/*
 * Deletes the Dropbox path given as params[0] in the background. onPostExecute reports to onError
 * if deleteV2 threw and to onDeleted otherwise, so the callback always runs on the UI thread.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

class DeleteFileTask extends AsyncTask<String, Void, DeleteResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set only when deleteV2 throws; onPostExecute checks it before trusting the null or real
     * result.
     */
    private Exception mException;

    public interface Callback {
        void onDeleted(DeleteResult result);
        void onError(Exception e);
    }

    public DeleteFileTask(DbxClientV2 dbxClient, Callback callback) {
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
