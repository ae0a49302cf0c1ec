/*
 * Tests binding a cloud drive from the bookcase: setUp starts a server that knows amy, logs her in
 * and opens the bookcase. Each test presses the cloud row, types a service name into the binding
 * dialog and follows the sign-in screen that starts. The Dropbox test walks through
 * DropboxSignInActivity, AuthActivity and the browser's redirect back, then resumes the bookcase
 * to find the token and user id stored. The Google Drive test checks that an earlier Dropbox token
 * is dropped and that two answered sign-in requests finish the screen with the account signed in.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Dropbox.DropboxSignInActivity;
import jalsanor.hamastars.ebook.GoogleDrive.SignInActivity;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudBindingTest {

	private AppServer server;
	/**
	 * Kept as a controller so the tests can pause and resume the bookcase around the sign-in
	 * screens.
	 */
	private ActivityController<FliperBookCase> bookcase;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		MainActivity main = logIn("amy", "secret");
		bookcase = openBookcase(main);
	}

	@After
	public void tearDown() {
		// The logged-in flag is static, so it is cleared before the next test.
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	/** Presses the bar's cloud button, types the service into the dialog and confirms; the screen it starts. */
	private Intent bind(String service) {
		row(bookcase.get().getWindow().getDecorView(), "雲端硬碟").performClick();
		// The dialog's field offers "Google Drive" before anything is typed.
		assertEquals("Google Drive", find(shadowOf(dialog("the binding dialog")).getView(), EditText.class).getText().toString());
		type("the binding dialog", service);
		// The bookcase is paused as it would be once the sign-in screen comes in front; the
		// Dropbox test resumes it later to see the result.
		bookcase.pause();
		return shadowOf(bookcase.get()).getNextStartedActivity();
	}

	/**
	 * The preferences file in which the binding's results are checked.
	 */
	private SharedPreferences preferences() {
		return bookcase.get().getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
	}

	@Test
	public void bindsDropboxThroughItsSignInPage() {
		Intent signIn = bind("Dropbox");
		assertEquals(DropboxSignInActivity.class.getName(), signIn.getComponent().getClassName());
		ActivityController<DropboxSignInActivity> screen = Robolectric.buildActivity(DropboxSignInActivity.class, signIn).setup();
		// The intent this screen starts for Dropbox's AuthActivity.
		Intent auth = shadowOf(screen.get()).getNextStartedActivity();
		// the screen has no history: it is gone once the sign-in page is in front
		screen.pause().stop().destroy();
		ActivityController<AuthActivity> page = Robolectric.buildActivity(AuthActivity.class, auth).setup();
		// AuthActivity starts the browser only after some queued work, so the test waits until
		// something has been started.
		waitFor("the browser", () -> shadowOf(page.get()).peekNextStartedActivity() != null);
		Uri web = shadowOf(page.get()).getNextStartedActivity().getData();
		assertEquals("www.dropbox.com", web.getHost());
		// the user signs in and Dropbox sends the browser back to the app
		page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
				+ "&oauth_token_secret=sl.token1&uid=4711&state=" + web.getQueryParameter("state"))));
		// The redirect carries the state value read from the outgoing URL, as Dropbox's redirect
		// would, and the page finishes once it has taken the token.
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();

		// Resuming the bookcase is when the token "sl.token1" and user id "4711" from the redirect
		// are found stored and the binding toast is shown.
		bookcase.resume();
		assertEquals("sl.token1", preferences().getString("dropboxAccessToken", null));
		assertEquals("4711", preferences().getString("dropboxUserID", null));
		assertEquals("完成雲端硬碟綁定", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindingGoogleDriveChoosesAnAccountAndDropsDropbox() {
		// An earlier Dropbox binding, to see it removed by the Google binding.
		preferences().edit().putString("dropboxAccessToken", "sl.old").commit();
		Intent signIn = bind("google");
		ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup();
		// Setting up the Google sign-in screen already removes the Dropbox token, before any
		// account is chosen.
		assertFalse(preferences().contains("dropboxAccessToken"));
		// the account picker, then the sign-in with the Drive scope, each answered by the user
		answerSignIn(screen.get(), "amy@example.com");
		answerSignIn(screen.get(), "amy@example.com");
		waitFor("the binding", () -> screen.get().isFinishing());
		assertEquals("完成雲端硬碟綁定", ShadowToast.getTextOfLatestToast());
		// The Google sign-in records the answered account as the last one signed in.
		assertEquals("amy@example.com", GoogleSignIn.getLastSignedInAccount(screen.get()).getEmail());
	}

	private static void answerSignIn(Activity screen, String email) {
		// Replies to the request the screen started for a result with RESULT_OK and the chosen
		// email, as the sign-in page would.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
	}
}
