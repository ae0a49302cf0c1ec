package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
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

	private static ActivityController<Main> reader;

	/** Opens the book folder through the bookcase's opener and starts the reader with what it hands over. */
	public static ActivityController<Main> open(MainActivity app, File book) {
		OpenBookOperation.getSelf().startBook(app, book.getAbsolutePath());
		Intent intent = shadowOf(app).getNextStartedActivity();
		reader = Robolectric.buildActivity(Main.class, intent).setup();
		turnTo(Main.controller.CurrentSlice);
		return reader;
	}

	/** Waits until the reader shows the page (0-based) and no turn runs. */
	public static void turnTo(int page) {
		waitFor("page " + page, () -> Main.controller.CurrentSlice == page && page(page) != null
				&& (Main.controller.pageTurnEffrect == null || !Main.controller.pageTurnEffrect.isFliping()));
	}

	/** The shown section of a page (0-based), or null while it is not loaded. */
	public static ImageSection page(int page) {
		GeneralProcedureSlice slice = Main.controller.getIndexProcedureSlice(page);
		return (slice == null || !slice.isLoaded || slice.motherboard == null) ? null : (ImageSection) slice.motherboard.section;
	}

	/** A finger put down and lifted in the middle of the view. */
	public static void tap(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static final String STUDENT_TOOLBAR = Config.buttonStudentOrder;
	private static final String TEACHER_TOOLBAR = Config.buttonTeacherOrder;

	/** Adds toolbar buttons (ids joined with "-") to the toolbars of the next reader, as a build with them has. */
	public static void addButtons(String ids) {
		Config.buttonStudentOrder = STUDENT_TOOLBAR + "-" + ids;
		Config.buttonTeacherOrder = TEACHER_TOOLBAR + "-" + ids;
	}

	/** Closes the reader that is open, as the system does when it ends the Activity, and restores the toolbars. */
	public static void close() {
		if (reader != null && !reader.get().isDestroyed())
			reader.pause().stop().destroy();
		reader = null;
		Config.buttonStudentOrder = STUDENT_TOOLBAR;
		Config.buttonTeacherOrder = TEACHER_TOOLBAR;
	}
}
