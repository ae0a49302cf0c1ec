package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/** Opens a book in the reader as the program does: MainActivity started, logged in, the bookcase's opener. */
public class ReaderTestSupport {

	/** Starts the app and logs in as a new user of the replacement server. */
	public static MainActivity startAndLogIn(AppServer server) {
		server.addAccount("reader", "secret", "Reader");
		AppTestSupport.grantPermissions();
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the login screen", () -> loginView(app) != null && loginView(app).getVisibility() == View.VISIBLE);
		ViewGroup form = (ViewGroup) loginView(app).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("reader");
		((EditText) form.getChildAt(1)).setText("secret");
		form.getChildAt(5).performClick();
		waitFor("the login", () -> loginView(app).getVisibility() == View.GONE);
		return app;
	}

	private static LoginView loginView(MainActivity app) {
		return find(app.getWindow().getDecorView(), LoginView.class);
	}

	/** A folder for a new book in the app's book folder. */
	public static File bookFolder(String name) {
		return new File(Config.BaseTargetDirectoryPath, name);
	}

	/** Opens the book folder through the bookcase's opener and starts the reader with what it hands over. */
	public static ActivityController<Main> open(MainActivity app, File book) {
		OpenBookOperation.getSelf().startBook(app, book.getAbsolutePath());
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<Main> reader = Robolectric.buildActivity(Main.class, intent).setup();
		waitFor("the first page", () -> Main.controller.currentProcedureSlice() != null
				&& Main.controller.currentProcedureSlice().isLoaded);
		return reader;
	}
}
