/*
 * Activity that starts a Drive upload session: it reads the list of files to upload from its
 * intent, shows a DriveFileListView, and lists the Drive root once sign-in succeeds.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import android.os.Bundle;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class UploadNoteActivity extends GoogleAccountBasedActivity {
    private static final String TAG = "UploadNoteActivity";
    public ArrayList<String> fileList = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras, or getExtras() returns null and this line throws;
        // "folderName" is optional.
        fileList = this.getIntent().getExtras().getStringArrayList("zipFileList");
        if (this.getIntent().getExtras().containsKey("folderName")) {
            folderName = this.getIntent().getExtras().getString("folderName");
        }
        // The list starts at the Drive root, so the upload target does too, not the folder of an
        // earlier visit.
        CURRENT_FOLDER_ID = null;
        driveFileListView = new DriveFileListView(this, true);
        setContentView(driveFileListView);
    }

    public void onResume() {
        super.onResume();
        GlobalSetting.currentActivity = this;
    }

    @Override
    protected void signInSuccess() {
        // Lists the root with the helper that was just built.
        if (driveServiceHelper != null) {
            query(null);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
