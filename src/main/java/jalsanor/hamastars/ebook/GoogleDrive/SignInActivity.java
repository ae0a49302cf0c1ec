/*
 * Activity that links a Google account for Drive. Its action() starts with changeAccount, which
 * signs out first, so the account choice always runs again. Each resume deletes the stored Dropbox
 * token and user id and logs Dropbox out. It shows only an empty full-screen layout and finishes
 * with a toast once sign-in succeeds.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Dropbox.DropboxClientFactory;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public class SignInActivity extends GoogleAccountBasedActivity {
    private static final String TAG = "DownloadNoteActivity";

    private Context context = null;
    private LinearLayout mainLayout = null;

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Config.ScreenWidth = Utility.getScreenSize(this)[0];
        Config.ScreenHeight = Utility.getScreenSize(this)[1];
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SignInActivity.this.setContentView(mainLayout);
    }

    /**
     * onResume also runs on return from the sign-in screens, so the Dropbox data is cleared again
     * each time.
     */
    protected void onResume() {
        super.onResume();
        // Drop any stored Dropbox login
        SharedPreferences setting = getSharedPreferences(Config.sharedPreferenceName, 0);
        SharedPreferences.Editor editor = setting.edit();
        editor.remove("dropboxAccessToken");
        editor.remove("dropboxUserID");
        // commit writes synchronously, so the keys are gone before DropboxClientFactory.logout
        // runs.
        editor.commit();
        DropboxClientFactory.logout();
        GlobalSetting.currentActivity = this;
    }

    @Override
    protected void action() {
        changeAccount();
    }

    /**
     * Nothing is listed here: the screen closes as soon as the Drive helper exists.
     */
    @Override
    protected void signInSuccess() {
        new ToastMsg(SignInActivity.this, "完成雲端硬碟綁定");
        finish();
    }
}
