package jalsanor.hamastars.ebook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/** What the app's tests share: the replacement server, the permissions a user grants, waiting for the app. */
public class AppTestSupport {

	/** Starts the replacement for the app's server on loopback and points Config at it. */
	public static AppServer startServer() throws Exception {
		File books = Files.createTempDirectory("books").toFile();
		// Port 0 lets the system pick a free port, so tests running side by side do not collide.
		AppServer server = new AppServer(books, Config.urlSchemes).start(0);
		server.setPasswordEncodeMode(Config.passwordEncodeMode);
		// Both the system property and Config.HOST_URL point at this server.
		System.setProperty("sanmin.host", server.getBaseUrl());
		Config.HOST_URL = server.getBaseUrl();
		return server;
	}

	/** Starts the server with the account amy / secret (Amy Chen), and grants what the app asks for, logged out. */
	public static AppServer startServerWithAmy() throws Exception {
		AppServer server = startServer();
		server.addAccount("amy", "secret", "Amy Chen");
		grantPermissions();
		return server;
	}

	/** Grants what MainActivity asks for, as a user does, and starts from a logged-out app. */
	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		// These static settings outlive a single test in the same JVM, so each start resets them
		// to logged out.
		GlobalSetting.isLogIn = false;
		GlobalSetting.isTeacher = false;
		GlobalSetting.dataOpenHelper = null;
		GlobalSetting.ePubDatabaseOpenHelper = null;
	}

	/** Runs the main looper until the condition holds, letting the app's threads work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The default wait is 60 seconds, with no step of its own.
		waitFor(what, 60000, () -> {}, condition);
	}

	/** Runs the step, then the main looper, until the condition holds (checked after each step) or the time is up. */
	public static void waitFor(String what, long millis, Runnable step, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The step runs before the first check, so it always runs at least once.
			step.run();
			if (condition.getAsBoolean())
				break;
			// The condition is checked before the time limit, so a condition met at the last
			// moment still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Idling runs tasks posted to the main looper. The short sleep gives background
			// threads time to post them.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait goes on.
				Thread.currentThread().interrupt();
			}
		}
		// This runs whatever the work that met the condition posted afterwards.
		ShadowLooper.idleMainLooper();
	}

	/** The first view of this type in the tree, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		// The root itself counts. Returns null when no view matches.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The views of this type in the tree, depth first. */
	public static <T extends View> void collect(View view, Class<T> type, List<? super T> list) {
		// The children of a matching view are not searched.
		if (type.isInstance(view))
			list.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, list);
	}

	/** Starts the app and logs in. */
	public static MainActivity logIn(String account, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the login screen", () -> find(main.getWindow().getDecorView(), LoginView.class) != null);
		LoginView login = find(main.getWindow().getDecorView(), LoginView.class);
		// Fields are found by their place in the form: 0 is the account, 1 is the password, and 5
		// is the login button.
		ViewGroup form = (ViewGroup) login.getChildAt(0);
		((EditText) form.getChildAt(0)).setText(account);
		((EditText) form.getChildAt(1)).setText(password);
		form.getChildAt(5).performClick();
		// The login counts as done once the login view is gone.
		waitFor("the login", () -> login.getVisibility() == View.GONE);
		return main;
	}
}
