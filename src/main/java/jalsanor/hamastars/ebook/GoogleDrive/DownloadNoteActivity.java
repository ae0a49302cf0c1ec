package jalsanor.hamastars.ebook.GoogleDrive;

import android.os.Bundle;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 從 Google 雲端硬碟下載筆記：the download twin of UploadNoteActivity. It shows the Drive folders
 * in download mode (DriveFileListView); the download button takes every file of the folder that is
 * open into the book's notes and reopens the reader with them.
 */
public class DownloadNoteActivity extends GoogleAccountBasedActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every visit starts at the Drive root, as the Dropbox download screen does; the folder of
        // an earlier visit would otherwise still be the target of the download.
        CURRENT_FOLDER_ID = null;
        // The list view is created before sign-in, since the query callbacks write into it.
        driveFileListView = new DriveFileListView(this, false);
        setContentView(driveFileListView);
    }

    public void onResume() {
        super.onResume();
        // Set on every resume, so shared code reaches this screen again after another activity,
        // such as sign-in, has been in front.
        GlobalSetting.currentActivity = this;
    }

    @Override
    protected void signInSuccess() {
        if (driveServiceHelper != null) {
            // The query needs the Drive service. A null folder lists the root, which matches the
            // reset in onCreate.
            query(null);
        }
    }
}
