package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists one Dropbox folder off the main thread; "" is the root. Only the first page of the
 * listing is asked for, as one answer holds up to the service's page size of entries.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final ListFolderTask.Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, ListFolderTask.Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        // onPostExecute runs on the main thread, so both callbacks may touch views.
        super.onPostExecute(result);

        // The exception is checked first, so a failure is never passed to onDataLoaded as null
        // data.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult listFolderResult = null;

        try {
            // params[0] is the folder path. When execute gets no argument, this throws, and that
            // error also goes to onError.
            listFolderResult = mDbxClient.files().listFolder(params[0]);
        } catch (Exception e) {
            // On failure the result stays null and onError is called instead of onDataLoaded.
            mException = e;
        }

        return listFolderResult;
    }
}
