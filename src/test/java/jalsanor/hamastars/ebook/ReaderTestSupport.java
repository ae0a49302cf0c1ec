package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/** Opens a book in the reader as the program does: MainActivity started, logged in, the bookcase's opener. */
public class ReaderTestSupport {

	/** Starts the app and logs in as a new user of the replacement server. */
	public static MainActivity startAndLogIn(AppServer server) {
		// The teacher account that TeachingCloudTest opens as "reader" with password "secret" is
		// created here, so those two strings must stay in step.
		server.addAccount("reader", "secret", "Reader");
		AppTestSupport.grantPermissions();
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		logIn(app, "reader", "secret");
		return app;
	}

	/** Logs in with the login screen (logging out first with the main screen's button). */
	public static void logIn(MainActivity app, String account, String password) {
		// The login form only shows while logged out, so a logged-in app is first logged out with
		// the main screen's button.
		if (GlobalSetting.isLogIn)
			button(app.getWindow().getDecorView(), "登出").performClick();
		waitFor("the login screen", () -> loginView(app) != null && loginView(app).getVisibility() == View.VISIBLE);
		// The form's child positions are fixed: 0 is the account, 1 the password and 5 the login
		// button. A change to the login layout's child order breaks this.
		ViewGroup form = (ViewGroup) loginView(app).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(account);
		((EditText) form.getChildAt(1)).setText(password);
		form.getChildAt(5).performClick();
		waitFor("the login", () -> loginView(app).getVisibility() == View.GONE);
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
		// Only one reader controller is held at a time, so any reader still open is ended before a
		// new one is built.
		destroy();
		OpenBookOperation.getSelf().startBook(app, book.getAbsolutePath());
		// Robolectric records the opener's startActivity instead of running it, so the reader is
		// built here from the recorded intent. Reading the intent also removes it from the queue.
		Intent intent = shadowOf(app).getNextStartedActivity();
		reader = Robolectric.buildActivity(Main.class, intent).setup();
		// Tests start with the reader's current page loaded and no page turn running.
		turnTo(Main.controller.CurrentSlice);
		return reader;
	}

	private static void destroy() {
		try {
			// A reader the app already finished is not driven through pause, stop and destroy a
			// second time.
			if (reader != null && !reader.get().isDestroyed())
				reader.pause().stop().destroy();
		} catch (IllegalStateException e) {
			// a reader an earlier test left open belongs to that test's looper
		}
		// The field is cleared even when ending the reader failed, so no later call tries that
		// reader again.
		reader = null;
	}

	/** The view a user taps to press the button labelled with the text (the label or the clickable view around it). */
	public static View button(View root, String text) {
		// The label must equal the text exactly. The first match in depth-first child order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			View view = root;
			// Climbs to the nearest ancestor with a click listener. If none has one, the topmost
			// View ancestor is returned.
			while (!view.hasOnClickListeners() && view.getParent() instanceof View)
				view = (View) view.getParent();
			return view;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view in the tree with this tag. */
	public static View withTag(View root, Object tag) {
		// The tag must not be null. Views without a tag never match.
		if (tag.equals(root.getTag()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withTag(((ViewGroup) root).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Starts the reader with an intent another screen of the program made (the question-bank home). */
	public static ActivityController<Main> start(Intent intent) {
		reader = Robolectric.buildActivity(Main.class, intent).setup();
		turnTo(Main.controller.CurrentSlice);
		return reader;
	}

	/** Waits until the reader shows the page (0-based) and no turn runs. */
	public static void turnTo(int page) {
		// The page index must match and its section be loaded. pageTurnEffrect is null until a
		// turn effect exists, which counts as no turn running.
		waitFor("page " + page, () -> Main.controller.CurrentSlice == page && page(page) != null
				&& (Main.controller.pageTurnEffrect == null || !Main.controller.pageTurnEffrect.isFliping()));
	}

	/** The shown section of a page (0-based), or null while it is not loaded. */
	public static ImageSection page(int page) {
		GeneralProcedureSlice slice = Main.controller.getIndexProcedureSlice(page);
		// The loaded section is cast to ImageSection, so any other kind of section throws here.
		return (slice == null || !slice.isLoaded || slice.motherboard == null) ? null : (ImageSection) slice.motherboard.section;
	}

	/** A finger put down and lifted in the middle of the view. */
	public static void tap(View view) {
		// A 200 × 100 view is tapped at (100, 50).
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts at the same point 50 ms later, with no move in between.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two fingers moved apart (or together) across the middle of the view, from one span to another. */
	public static void pinch(View view, int fromSpan, int toSpan) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx - fromSpan / 2f, cy, 0));
		// Step 0 puts the second finger down at fromSpan, and steps 1 to 10 move both fingers
		// evenly to toSpan. For 100 → 300, the half-spans are 50, 60, …, 150 at now+20 … now+220
		// ms.
		for (int step = 0; step <= 10; step++) {
			float half = (fromSpan + (toSpan - fromSpan) * step / 10f) / 2f;
			// Pointer index 1 is encoded in the action bits, so it is the second finger that goes
			// down here and up below.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(twoFingers(now, now + 20 * (step + 1), action, cx, cy, half));
		}
		float half = toSpan / 2f;
		// The second finger lifts first, at now+300 ms. The first finger lifts at its last place,
		// cx − half, at now+320 ms.
		view.dispatchTouchEvent(twoFingers(now, now + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, half));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 320, MotionEvent.ACTION_UP, cx - half, cy, 0));
	}

	private static MotionEvent twoFingers(long down, long time, int action, float cx, float cy, float half) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = i == 0 ? cx - half : cx + half;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two finger pointers with no meta state, buttons, device, edge flags, source or flags,
		// and precision 1 on both axes.
		return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Captured once when the class loads, so close() restores the orders Config held before any
	 * addButtons.
	 */
	private static final String STUDENT_TOOLBAR = Config.buttonStudentOrder;
	private static final String TEACHER_TOOLBAR = Config.buttonTeacherOrder;

	/** Adds toolbar buttons (ids joined with "-") to the main toolbars of the next reader, as a build with them has. */
	public static void addButtons(String ids) {
		// Always built from the captured order, so only the last call counts. With ids "39-54",
		// each "-1:" becomes "-1:39-54-".
		Config.buttonStudentOrder = STUDENT_TOOLBAR.replace("-1:", "-1:" + ids + "-");
		Config.buttonTeacherOrder = TEACHER_TOOLBAR.replace("-1:", "-1:" + ids + "-");
	}

	/** Closes the reader that is open, as the system does when it ends the Activity, and restores the toolbars. */
	public static void close() {
		destroy();
		Config.buttonStudentOrder = STUDENT_TOOLBAR;
		Config.buttonTeacherOrder = TEACHER_TOOLBAR;
	}

	/**
	 * A test class whose tests run logged in: before each test the replacement server is started and the app logged in
	 * as a new user of it; after each (and after what the test class restores itself), logged out and the server stopped.
	 */
	public abstract static class LoggedIn {

		protected AppServer server;
		protected MainActivity app;

		@Before
		public void startServerAndLogIn() throws Exception {
			server = AppTestSupport.startServer();
			app = startAndLogIn(server);
		}

		@After
		public void logOutAndStopServer() {
			// The flag is static and outlives the test, so it is reset here. Otherwise the next
			// logIn would look for a logout button.
			GlobalSetting.isLogIn = false;
			server.stop();
		}
	}
}
