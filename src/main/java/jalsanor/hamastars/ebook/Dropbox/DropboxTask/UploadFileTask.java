/*
 * Uploads each local file listed by the current DropboxUploadActivity into the shared current
 * Dropbox folder, one at a time. It posts a success or failure progress step per file to that
 * activity's list view. Non-xml files are removed from local storage after their attempt whatever
 * the outcome, while xml files are kept. Per-file failures show only in the progress view, since
 * onPostExecute calls onUploadComplete in every case.
 */
package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jalsanor.hamastars.ebook.Dropbox.DropboxActivity;
import jalsanor.hamastars.ebook.Dropbox.DropboxUploadActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;

public class UploadFileTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploadComplete();
        void onError(Exception e);
    }

    public UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mCallback.onUploadComplete();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // GlobalSetting.currentActivity must be the DropboxUploadActivity that holds the list; it
        // is read again inside each posted Runnable.
        List<String> fileList = ((DropboxUploadActivity)GlobalSetting.currentActivity).fileList;
        for(int i = 0; i<fileList.size(); i++) {
            File file = new File(fileList.get(i));
            String fileName = file.getName();

            try (InputStream inputStream = new FileInputStream(file)) {
                // OVERWRITE replaces a Dropbox file of the same name, so uploading the same file
                // again does not fail on a conflict.
                mDbxClient.files().uploadBuilder(DropboxActivity.CURRENT_FOLDER_PATH + File.separator + fileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);

                String extension = ImportingBookOperation.getExtension(fileName).toLowerCase();
                if(!extension.equals("xml"))
                    file.delete();

                GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((DropboxUploadActivity)GlobalSetting.currentActivity).dropboxFileListView.updateUploadProgress(true, true, false);
                    }
                });
            } catch (DbxException | IOException e) {
                mException = e;

                String extension = ImportingBookOperation.getExtension(fileName).toLowerCase();
                if(!extension.equals("xml"))
                    file.delete();

                GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((DropboxUploadActivity)GlobalSetting.currentActivity).dropboxFileListView.updateUploadProgress(false, true, false);
                    }
                });
            }
        }

        return null;
    }
}
