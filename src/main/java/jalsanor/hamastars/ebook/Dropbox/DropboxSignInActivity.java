/*
 * Forces a fresh Dropbox sign-in. Whenever the screen resumes, it wipes the saved Dropbox token
 * and user id. It then logs out the shared Dropbox client and the Google sign-in client, and
 * launches Dropbox's OAuth2 flow.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dropbox.core.android.Auth;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class DropboxSignInActivity extends DropboxActivity {
    private DropboxSignInActivity dropboxSignInActivity = null;

    private RelativeLayout mainLayout = null;
    private Button loginButton = null;
    private Button fileButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dropboxSignInActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GlobalSetting.currentActivity = this;

        SharedPreferences sharedPreferences = getSharedPreferences(Config.sharedPreferenceName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the token is gone from storage before the OAuth2 flow
        // starts; this clearing runs on every resume, not only the first.
        editor.remove("dropboxAccessToken");
        editor.remove("dropboxUserID");
        editor.commit();
        DropboxClientFactory.logout();

        GlobalSetting.googleSignInClient.signOut();

        Auth.startOAuth2Authentication(dropboxSignInActivity, "YOUR_DROPBOX_APP_KEY");
    }
}
