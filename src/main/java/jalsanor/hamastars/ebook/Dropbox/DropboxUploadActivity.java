/*
 * Screen that uploads a prepared list of local files to Dropbox. It takes the paths from its
 * launching intent, shows a DropboxFileListView and starts at the Dropbox root using the saved
 * access token. On destroy it deletes the non-xml files from the list.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;

public class DropboxUploadActivity extends DropboxActivity {
    private DropboxUploadActivity dropboxUploadActivity = null;
    public String folderName = "";
    public ArrayList<String> fileList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dropboxUploadActivity = this;

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with the zipFileList paths, which UploadFileTask reads from
        // this field.
        fileList = extras.getStringArrayList("zipFileList");
        if(extras.containsKey("folderName"))
            folderName = extras.getString("folderName");

        dropboxFileListView = new DropboxFileListView(this, true);
        setContentView(dropboxFileListView);

        // The empty path is the Dropbox root; the field is shared, so tasks started later build
        // their paths from it.
        CURRENT_FOLDER_PATH = "";
        SharedPreferences sharedPreferences = getSharedPreferences(Config.sharedPreferenceName, MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("dropboxAccessToken", null);
        initAndLoadData(accessToken);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The upload task and its progress Runnables find this screen through this global.
        GlobalSetting.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(fileList!=null) {
            for(String fileName: fileList) {
                String extension = ImportingBookOperation.getExtension(fileName).toLowerCase();
                if(!extension.equals("xml")) {
                    File file = new File(fileName);
                    file.delete();
                }
            }
        }
    }
}
