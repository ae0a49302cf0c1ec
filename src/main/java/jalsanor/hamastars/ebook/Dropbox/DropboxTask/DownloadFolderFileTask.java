/*
 * Downloads every file in the current Dropbox folder into a local staging directory, whose path
 * arrives as the first parameter. It then copies each downloaded file into the app's storage and
 * deletes the staged copy. Both phases run in doInBackground and post progress to the
 * DropboxFileListView of the current activity through runOnUiThread. The view passed to the
 * constructor is replaced at the start of that method. Afterwards onPostExecute reports onError if
 * any step recorded an exception, otherwise onDownloaded.
 */
package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Dropbox.DropboxActivity;
import jalsanor.hamastars.ebook.Dropbox.DropboxFileListView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class DownloadFolderFileTask extends AsyncTask<String, Boolean, Void> {

    private final DbxClientV2 mDbxClient;
    private final DownloadFolderFileTask.Callback mCallback;
    private Exception mException;

    private DropboxFileListView dropboxFileListView = null;

    public interface Callback {
        void onDownloaded();

        void onError(Exception e);
    }

    public DownloadFolderFileTask(DbxClientV2 dbxClient, DownloadFolderFileTask.Callback callback, DropboxFileListView dropboxFileListView) {
        mDbxClient = dbxClient;
        mCallback = callback;

        this.dropboxFileListView = dropboxFileListView;
    }

    @Override
    protected void onPostExecute(Void voidObj) {
        super.onPostExecute(voidObj);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloaded();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // GlobalSetting.currentActivity must be a DropboxActivity here; otherwise the cast
            // throws and the outer catch handles it.
            dropboxFileListView = ((DropboxActivity)GlobalSetting.currentActivity).dropboxFileListView;

            List<String> fileList = new ArrayList<>();

            ListFolderResult result = mDbxClient.files().listFolder(DropboxActivity.CURRENT_FOLDER_PATH);
            // Each downloaded or failed file produces exactly two progress updates, so the maximum
            // is twice the entry count: three files give a maximum of 6.
            dropboxFileListView.progressDialog.setMax(result.getEntries().size() * 2);
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    String outputName = params[0] + File.separator + metadata.getName();
                    try {
                        // This stream is closed once the download ends.
                        try (FileOutputStream outputStream = new FileOutputStream(new File(outputName))) {
                            // Downloads the exact revision listed and writes it to the staging
                            // directory under its Dropbox name; an existing local file of that
                            // name is overwritten.
                            mDbxClient.files().download(metadata.getPathLower(), ((FileMetadata) metadata).getRev())
                                    .download(outputStream);
                        }
                        // Only files that downloaded successfully go on to be copied; the copy
                        // counts them.
                        fileList.add(metadata.getName());

                        GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                dropboxFileListView.updateUploadProgress(true, false, true);
                            }
                        });
                    } catch (Exception ex) {
                        // A failed download never reaches the copy loop, so both progress slots of
                        // its file are used up here before the loop moves on to the next entry.
                        GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dropboxFileListView.updateUploadProgress(false, true, true);
                                dropboxFileListView.updateUploadProgress(true, false, true);
                            }
                        });
                    }
                }
            }

            for(int i = 0; i<fileList.size(); i++) {
                boolean stored = false;
                try {
                    String targetFilePath = "";

                    // The user dictionary file goes into the folder of the current note under its
                    // own name; every other file goes into the resource directory as its
                    // FileOperation.getFileName value plus .dat.
                    if(fileList.get(i).equals(Config.userCreateObjectDictionaryFileName + ".xml"))
                        targetFilePath = Config.getTargetDirectoryPath() + File.separator  + Config.userCreateObjectDirectoryName + File.separator + Main.currentNoteID +
                                File.separator + Config.userCreateObjectDictionaryFileName + ".xml";
                    else
                        targetFilePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator +
                                FileOperation.getFileName(fileList.get(i)) + ".dat";

                    stored = FileOperation.copyFile(params[0] + File.separator + fileList.get(i), targetFilePath);
                    File sourceFile = new File(params[0] + File.separator + fileList.get(i));
                    // The staged copy is deleted whether or not the copy succeeded. A failure here
                    // records mException but lets the remaining files proceed, so onError is
                    // reported at the end.
                    sourceFile.delete();
                }
                catch (Exception ex) {
                    mException = ex;
                }

                final boolean isStored = stored;
                GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        dropboxFileListView.updateUploadProgress(isStored, true, true);
                    }
                });
            }

        } catch (Exception e) {
            mException = e;
            // Reached when listing fails or something outside the per-file handlers throws. The
            // progress is cancelled and an alert shows the exception text, and its button finishes
            // the current activity; onPostExecute then also reports onError.
            GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    dropboxFileListView.cancelProgress(false, "");

                    AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
                    builder.setMessage("下載失敗(" + e.toString() + ")");
                    builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalSetting.currentActivity.finish();
                        }
                    });
                    builder.show();
                }
            });
        }

        return null;
    }
}
