package wellero.sanmin.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import jalsanor.hamastars.ebook.Loader.Config;
import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host: the replacement for the app's server on loopback, then
 * MainActivity as Android builds it, with the permissions granted as a user grants them. It lets the
 * app run for a few seconds and saves a screenshot of what shows (target/run/screen.png).
 * Run with: mvn -B -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		File run = new File("target/run").getAbsoluteFile();
		File books = new File(run, "books");
		books.mkdirs();
		// The base URL is read back from the server below rather than built from the port given
		// here.
		AppServer server = new AppServer(books, Config.urlSchemes).start(0);
		server.setPasswordEncodeMode(Config.passwordEncodeMode);
		server.addAccount("demo", "demo", "Demo");
		// The host is set both as a system property and in Config, and before MainActivity is
		// built, so the app's first requests already go to this server.
		System.setProperty("sanmin.host", server.getBaseUrl());
		Config.HOST_URL = server.getBaseUrl();
		// The permissions are granted before the activity starts, so it finds them already
		// accepted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// This gives the app about 3 seconds. The sleep lets background threads work, and each
			// idle runs the main-thread work they posted, moving the looper clock 100 ms.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
			View root = activity.getWindow().getDecorView().getRootView();
			// The decor view must have a size by now; Bitmap.createBitmap throws for a width or
			// height of 0.
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screen));
			File png = new File(run, "screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("App server: " + server.getBaseUrl() + " (account demo / demo)");
			System.out.println("Screenshot: " + png);
		} finally {
			// The server is stopped even when building or drawing the activity fails.
			server.stop();
		}
	}

	/**
	 * This runs the test through JUnit so that the Robolectric runner sets up Android first. The
	 * exit code is 0 only when it passes.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
	}
}
