package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;

/** What the note tests share: the note tools on the toolbar, fingers on a page, the app's dialogs. */
public class NoteTestSupport {

	/**
	 * These are the edition's orders as read when the class loads. toolbar() reads them again
	 * before each change.
	 */
	private static String studentOrder = Config.buttonStudentOrder, teacherOrder = Config.buttonTeacherOrder;

	/**
	 * Gives the reader's toolbar these buttons (ids of Config.buttonOrder), for student and teacher alike; null keeps
	 * the toolbars of the edition. Each test has storage folders of its own, while FileProvider keeps the folders it
	 * found first in a static cache, which is emptied here.
	 */
	public static void toolbar(String ids) throws ReflectiveOperationException {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// These are saved before being overwritten. Calling toolbar twice without restoreToolbar
		// in between saves the test's own order instead of the edition's.
		studentOrder = Config.buttonStudentOrder;
		teacherOrder = Config.buttonTeacherOrder;
		if (ids != null)
			Config.buttonStudentOrder = Config.buttonTeacherOrder = "-1:2-3-6-5-" + ids;
	}

	public static void restoreToolbar() {
		Config.buttonStudentOrder = studentOrder;
		Config.buttonTeacherOrder = teacherOrder;
	}

	public static ButtonController buttons() {
		return Main.controller.buttonController;
	}

	/** The page on screen. */
	public static ImageSection page() {
		return (ImageSection) Main.controller.currentProcedureSlice().motherboard.section;
	}

	/** The notes of that type on the page, in the order they were made. */
	public static <T> List<T> notes(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Object note : page().userCreateObjectList)
			if (type.isInstance(note))
				found.add(type.cast(note));
		return found;
	}

	/** A finger put down on the first point, moved through the others and lifted on the last. */
	public static void stroke(View view, float... xy) {
		// The condition is already met. The call is used for the waiting it does, so the view is
		// ready before the touch.
		waitFor("the screen", () -> true);
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// Inner points become moves, 10 ms per array index. For 10,10, 50,50, 90,60: down at t, a
		// move at t+20, up at t+60. At least one point is needed.
		for (int i = 2; i < xy.length - 2; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length * 10, MotionEvent.ACTION_UP, xy[xy.length - 2],
				xy[xy.length - 1], 0));
		waitFor("the touch", () -> true);
	}

	/** Two fingers around (x, y), from apart pixels apart to together pixels apart, side by side. */
	public static void pinch(View view, float x, float y, float apart, float together) {
		waitFor("the screen", () -> true);
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, x, y));
		// Putting pointer index 1 into the action's index bits makes the event refer to the second
		// finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// For example, x = 200 and apart = 100 put the fingers at 150 and 250.
		view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | second, x - apart / 2, y, x + apart / 2, y));
		view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, x - together / 2, y, x + together / 2, y));
		view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_UP | second, x - together / 2, y, x + together / 2, y));
		// The first finger lifts alone, so this event carries one pointer.
		view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_UP, x - together / 2, y));
		waitFor("the touch", () -> true);
	}

	private static MotionEvent fingers(long time, int action, float... xy) {
		// Each (x, y) pair becomes one pointer, with ids 0, 1, … in order.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(time, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger held on (x, y) for a second. */
	public static void longPress(View view, float x, float y) {
		waitFor("the screen", () -> true);
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main thread runs for a second while the finger is down, so the press counts as long.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
		waitFor("the touch", () -> true);
	}

	public static void tap(View view, float x, float y) {
		// Down and up on the same point, with no move between them.
		stroke(view, x, y, x, y);
	}

	/** The dialog the app shows last. */
	public static AlertDialog dialog() {
		waitFor("the app", () -> true);
		// This fails if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Answers the dialog on top with its positive button. */
	public static void confirm() {
		confirm(dialog());
	}

	public static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the app", () -> true);
	}

	/** Taps the choice with that text in the dialog on top. */
	public static void choose(String text) {
		// Every choice with that text is tapped, not only the first.
		for (TextView choice : findAll(dialog().getWindow().getDecorView(), TextView.class))
			if (text.contentEquals(choice.getText()))
				choice.performClick();
		waitFor("the app", () -> true);
	}

	/** The view, drawn as the screen draws it, has a pixel of this colour (drawing needs the NATIVE graphics mode). */
	public static boolean shows(View view, int colour) {
		waitFor("the screen", () -> true);
		// The view must already have a nonzero size, or createBitmap throws.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		for (int pixel : pixels)
			if (pixel == colour)
				return true;
		return false;
	}

	/** Every view of that type in the tree, depth first. */
	public static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root itself is included when it is of the type.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** A test class of notes: its tests run logged in, and the reader's toolbar is restored after each. */
	public abstract static class Notes extends ReaderTestSupport.LoggedIn {

		@After
		public void restoreTheToolbar() {
			restoreToolbar();
		}

		/** Opens a new three-page book with the toolbar of the edition. */
		protected void open() throws Exception {
			open(null);
		}

		/** Opens a new three-page book with these buttons on the toolbar. */
		protected void open(String toolbar) throws Exception {
			toolbar(toolbar);
			ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("notes"), "Notes", 3));
		}
	}
}
