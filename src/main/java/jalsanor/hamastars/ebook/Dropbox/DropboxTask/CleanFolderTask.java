/*
 * Background task that empties a Dropbox folder of one kind of content. It lists the folder given
 * as the first parameter and deletes each entry that does not pass the isXml filter. Back on the
 * main thread it reports onCleaned, or onError if any Dropbox call threw.
 */
package jalsanor.hamastars.ebook.Dropbox.DropboxTask;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import jalsanor.hamastars.ebook.utility.ImportingBookOperation;

public class CleanFolderTask extends AsyncTask<String, Void, Void> {

    private final DbxClientV2 mDbxClient;
    private final CleanFolderTask.Callback mCallback;
    private Exception mException;
    /**
     * True deletes the xml files (the notes an upload of notes replaces) and keeps the others;
     * false deletes the non-xml files and keeps the xml files.
     */
    private boolean isXml = true;

    public interface Callback {
        void onCleaned();

        void onError(Exception e);
    }

    public CleanFolderTask(DbxClientV2 dbxClient, CleanFolderTask.Callback callback, boolean isXml) {
        mDbxClient = dbxClient;
        mCallback = callback;
        this.isXml = isXml;
    }

    @Override
    protected void onPostExecute(Void voidObj) {
        super.onPostExecute(voidObj);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onCleaned();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String folderPath = params[0];

            // A failing list or delete call ends the loop, so the entries after it are left in
            // place and onError is reported.
            ListFolderResult result = mDbxClient.files().listFolder(folderPath);
            for (Metadata metadata : result.getEntries()) {
                // Folders are always removed; files are removed when their type matches isXml
                boolean isOK = metadata instanceof FileMetadata;
                if(isOK) {
                    // The name is lower-cased first, so notes.XML counts as xml; with isXml false,
                    // notes.XML gives isOK true and is kept, while book.pdf gives isOK false and
                    // is deleted.
                    String extension = ImportingBookOperation.getExtension(metadata.getName().toLowerCase());

                    if(extension.equals("xml"))
                        isOK = !isXml;
                    else
                        isOK = isXml;
                }
                if(!isOK)
                    mDbxClient.files().deleteV2(metadata.getPathLower());
            }
        } catch (Exception e) {
            mException = e;
        }

        return null;
    }
}
