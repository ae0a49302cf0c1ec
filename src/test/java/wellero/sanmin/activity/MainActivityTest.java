/*
 * Drives MainActivity under Robolectric against a loopback AppServer, checking the start screen:
 * the one-time download log, optional and forced update dialogs, password login and logout,
 * remember-me, the logo's version dialog, the news badge, the main buttons and Google sign-in for
 * students. Tests build the activity, wait through AppTestSupport.waitFor for the login screen or
 * a dialog, then act on views picked by position in the login form or in the MainButton list.
 * State is shared through static GlobalSetting fields and the server, which setUp starts afresh
 * for each test and tearDown stops.
 */
package wellero.sanmin.activity;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.GuideView;
import stubs.server.AppServer;
import wellero.sanmin.view.LoginView;
import wellero.sanmin.view.MainButton;
import wellero.sanmin.view.WebPageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private AppServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// A new server per test, so its download log, version and news state never carry over
		// between tests.
		server = AppTestSupport.startServerWithAmy();
	}

	@After
	public void tearDown() {
		// The login flag is static and survives the activity, so it is cleared before the next
		// test.
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tests that call start() rely on the LoginView both existing and being visible before
		// they touch the form.
		waitFor("the login screen", () -> loginView() != null && loginView().getVisibility() == View.VISIBLE);
	}

	private LoginView loginView() {
		return find(activity.getWindow().getDecorView(), LoginView.class);
	}

	private ViewGroup form() {
		// The form's children are addressed by index: 0 account, 1 password, 2 the remember-me
		// toggle, 5 the login area, 7 the student sign-in choice.
		return (ViewGroup) loginView().getChildAt(0);
	}

	/** Types into the form and presses the login area, as a user does. */
	private void logIn(String account, String password) {
		((EditText) form().getChildAt(0)).setText(account);
		((EditText) form().getChildAt(1)).setText(password);
		form().getChildAt(5).performClick();
	}

	private List<MainButton> buttons() {
		List<MainButton> list = new ArrayList<>();
		// Buttons are gathered in view-tree order, so the indices the tests use (0 store, 2 news,
		// 3 guide, 4 account binding, 5 logout) depend on that order.
		AppTestSupport.collect(activity.getWindow().getDecorView(), MainButton.class, list);
		return list;
	}

	private String lastUrl() {
		return shadowOf(find(activity.getWindow().getDecorView(), WebPageView.class)).getLastLoadedUrl();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private AlertDialog waitForDialog(String what) {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise a loading
		// spinner would end the wait before the real dialog shows.
		waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startsBehindTheLoginScreenAndSendsTheDownloadLogOnce() {
		start();
		// The log arrives asynchronously, hence the wait for exactly one entry, which must be the
		// app version.
		waitFor("the download log", () -> server.getDownloadLog().size() == 1);
		assertEquals("1.0.0", server.getDownloadLog().get(0));
		activity.finish();
		// A second start in the same process must not send the log again, so the count stays at 1.
		start();
		waitFor("the second start", () -> loginView() != null);
		assertEquals(1, server.getDownloadLog().size());
	}

	@Test
	public void anOptionalUpdateCanBePutOffAndAForcedOneCannot() {
		// A newer version dated one day ahead (86400000 ms) gives the optional dialog, whose
		// negative button puts the update off.
		server.setVersion("1.0.1", new Date(System.currentTimeMillis() + 86400000L));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog optional = waitForDialog("the update dialog");
		assertEquals("是否更新?", message(optional));
		optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the main screen", () -> loginView() != null);

		// Clears the latest-dialog record so waitForDialog can't return the optional dialog a
		// second time.
		ShadowDialog.reset();
		// A newer major version with no date gives the forced dialog: its negative button is
		// hidden and the main screen never appears.
		server.setVersion("2.0.0", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog forced = waitForDialog("the forced update dialog");
		assertEquals("若要使用此App你必須更新至最新版本", message(forced));
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run before the started store intent is read.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("id=wellero.sanmin"));
		assertEquals(null, loginView());
	}

	@Test
	public void logsInShowsTheUserAndTheStoreThenLogsOut() {
		start();
		logIn("amy", "secret");
		waitFor("the login", () -> loginView().getVisibility() == View.GONE);
		assertTrue(GlobalSetting.isLogIn);
		assertTrue(lastUrl().startsWith(server.getBaseUrl() + "phone.html?token=" + GlobalSetting.loginToken + "&isPhone=true"));
		assertFalse(GlobalSetting.loginToken.isEmpty());
		TextView greeting = find(activity.getWindow().getDecorView(), TextView.class);
		// find returns the first TextView in the tree, so the greeting must come first in view
		// order.
		assertEquals("您好，Amy Chen", greeting.getText().toString());

		// Button 5 logs out: the login form shows again, the flag drops and the account becomes
		// empty.
		buttons().get(5).performClick();
		assertEquals(View.VISIBLE, loginView().getVisibility());
		assertFalse(GlobalSetting.isLogIn);
		assertEquals("", GlobalSetting.Account);
	}

	@Test
	public void wrongPasswordsAreRefusedAndTheThirdOffersTheForgottenPasswordPage() {
		start();
		for (int i = 1; i <= 3; i++) {
			// Reset on every round so each wait sees only that round's dialog; the first two
			// refusals start nothing, and the third offers the forgotten-password page and opens
			// it.
			ShadowDialog.reset();
			logIn("amy", "wrong");
			AlertDialog dialog = waitForDialog("the refusal");
			if (i < 3) {
				assertEquals("密碼錯誤", message(dialog));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				assertEquals(null, shadowOf(activity).getNextStartedActivity());
			} else {
				assertEquals("密碼錯誤，您是否要前往忘記密碼頁進行帳號密碼取回?", message(dialog));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				Intent page = shadowOf(activity).getNextStartedActivity();
				assertTrue(page.getData().toString().endsWith("Account/ForgetPW"));
			}
		}
		assertFalse(GlobalSetting.isLogIn);

		ShadowDialog.reset();
		logIn("amy", "");
		// Read without waiting: an empty password is refused on the click itself, before anything
		// reaches the server.
		assertEquals("請輸入帳密", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void rememberMeKeepsTheAccountAndUntickingItForgetsIt() {
		start();
		// Remember-me is ticked before logging in, so after logout both fields come back filled.
		form().getChildAt(2).performClick();
		logIn("amy", "secret");
		waitFor("the login", () -> loginView().getVisibility() == View.GONE);
		buttons().get(5).performClick();
		assertEquals("amy", ((EditText) form().getChildAt(0)).getText().toString());
		assertEquals("secret", ((EditText) form().getChildAt(1)).getText().toString());

		// Unticked, the prefilled values log in again, and the stored "account" preference must
		// then be gone.
		form().getChildAt(2).performClick();
		form().getChildAt(5).performClick();
		waitFor("the login", () -> loginView().getVisibility() == View.GONE);
		assertFalse(activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).contains("account"));
	}

	@Test
	public void longPressOnTheLogoShowsTheVersionAndTheUser() {
		start();
		logIn("amy", "secret");
		waitFor("the login", () -> loginView().getVisibility() == View.GONE);
		// The top bar is the first child of the LoginView's parent, and the logo is the bar's
		// first child.
		ViewGroup topBar = (ViewGroup) ((ViewGroup) loginView().getParent()).getChildAt(0);
		topBar.getChildAt(0).performLongClick();
		assertEquals("APP Version: 1.0.0\nUser: Amy Chen\nUserID: amy", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void newsBadgeFollowsTheServerAndIsClearedWhenRead() {
		server.setNews(true);
		start();
		logIn("amy", "secret");
		MainButton news = buttons().get(2);
		// The badge colour changes only after the login and the news query finish, so it is
		// polled.
		waitFor("the news badge", () -> colour(news) == NEWS_COLOUR_NEW);
		news.performClick();
		assertTrue(lastUrl().startsWith(server.getBaseUrl() + "news?token="));
		// Clicking clears the badge at once, while the server's read state is polled separately
		// below.
		assertEquals(NEWS_COLOUR_NONE, colour(news));
		HashMap<String, String> token = new HashMap<>();
		token.put("Authorization", GlobalSetting.loginToken);
		waitFor("the news read on the server", () -> new HttpClient(server.getBaseUrl() + "api/News/new", token).getResult().contains("false"));
	}

	private static final int NEWS_COLOUR_NEW = 0xFFE67E22;
	private static final int NEWS_COLOUR_NONE = 0xFF6C3483;

	/**
	 * Samples the icon's pixel at half its width and a sixth of its height; a 60×60 icon gives
	 * (30, 10).
	 */
	private static int colour(MainButton button) {
		Bitmap icon = ((BitmapDrawable) button.getIconView().getBackground()).getBitmap();
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 6);
	}

	@Test
	public void bookstoreGuideAndAccountBindingOpenFromTheMainButtons() {
		start();
		logIn("amy", "secret");
		waitFor("the login", () -> loginView().getVisibility() == View.GONE);
		buttons().get(0).performClick();
		assertTrue(lastUrl().startsWith(server.getBaseUrl() + "phone.html?token="));

		buttons().get(3).performClick();
		GuideView guide = find(activity.getWindow().getDecorView(), GuideView.class);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// The guide shows an image, and tapping that image hides the guide.
		assertNotNull(((android.widget.ImageView) guide.getChildAt(0)).getDrawable());
		guide.getChildAt(0).performClick();
		assertEquals(View.GONE, guide.getVisibility());

		buttons().get(4).performClick();
		// The binding page may be started later; peek waits without taking the intent from the
		// queue.
		waitFor("the binding page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent binding = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, binding.getAction());
		assertTrue(binding.getData().toString().startsWith(server.getBaseUrl() + "Account/binding?userId=amy"));
		assertTrue(binding.getData().toString().endsWith("&src=android"));
	}

	/** Presses the login screen's student choice and answers the Google sign-in it starts (request 1), as the sign-in screen does. */
	private void signInAsStudent(int result, Intent answer) {
		View student = form().getChildAt(7);
		// The student choice must be drawn from a bitmap background.
		assertNotNull(((BitmapDrawable) student.getBackground()).getBitmap());
		student.performClick();
		// Robolectric records a startActivityForResult in both queues, so both entries are taken
		// before the answer is delivered.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.GOOGLE_SIGN_IN, request.requestCode);
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadowOf(activity).getNextStartedActivity().getAction());
		// Delivers the chosen result to the activity as the sign-in screen would.
		shadowOf(activity).receiveResult(request.intent, result, answer);
	}

	@Test
	public void aStudentSignsInWithGoogleAfterATeacherAndOpensTheAccountBinding() {
		// A server account with an empty password whose name matches the Google e-mail.
		server.addAccount("ben@example.com", "", "Ben Lee");
		start();
		logIn("amy", "secret");
		waitFor("the teacher's login", () -> loginView().getVisibility() == View.GONE);
		// The teacher logs out first, so the student sign-in starts from the login screen.
		buttons().get(5).performClick();
		signInAsStudent(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "ben@example.com").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "ben-id-token"));
		waitFor("the student's login", () -> loginView().getVisibility() == View.GONE);
		assertFalse(GlobalSetting.isTeacher);
		assertEquals("您好，Ben Lee", find(activity.getWindow().getDecorView(), TextView.class).getText().toString());
		MainButton account = buttons().get(4);
		assertEquals(View.VISIBLE, account.getVisibility());
		account.performClick();
		waitFor("the binding page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// The '@' in the user id is URL-encoded as %40.
		assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith(server.getBaseUrl() + "Account/binding?userId=ben%40example.com"));
	}

	@Test
	public void aCancelledGoogleSignInShowsTheLoginError() {
		start();
		// A cancelled result with no data must show the error dialog and leave the login screen
		// up.
		signInAsStudent(Activity.RESULT_CANCELED, null);
		assertTrue(message(waitForDialog("the sign-in error")).startsWith("登入錯誤("));
		assertFalse(GlobalSetting.isLogIn);
		assertEquals(View.VISIBLE, loginView().getVisibility());
	}
}
