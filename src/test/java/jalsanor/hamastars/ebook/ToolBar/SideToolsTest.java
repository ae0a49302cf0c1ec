/*
 * Drives the reader's side tools through Robolectric, each test first opening a three-page test
 * book as the logged-in user that ReaderTestSupport.LoggedIn provides. The first test covers the
 * whiteboards: pinch zoom and a stroke on the drawing board, then HTML typed into the text board's
 * editor, a drag of that board and its closing. The second covers the number picker, the timer,
 * the class progress dialog, the five-page guide and the hand-off to an outside QR scanner app.
 * Toolbar buttons are fetched by number, and dialog buttons by label, through the statically
 * imported button helpers. The tools are reached through the static Main.controller, and the
 * reader is closed after every test.
 */
package jalsanor.hamastars.ebook.ToolBar;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.ReaderTestSupport.button;
import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.button;
import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.margins;
import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.ClassProgressView;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.HtmlEditText;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawObject;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;

/** The side tools a teacher opens from the toolbar of an open book. */
@RunWith(RobolectricTestRunner.class)
public class SideToolsTest extends ReaderTestSupport.LoggedIn {

	/**
	 * Runs after each test, passing or failing, so the book a test opened is closed before the
	 * next test opens its own.
	 */
	@After
	public void tearDown() {
		ReaderTestSupport.close();
	}

	@Test
	public void whiteboardsDrawZoomTypeAndDrag() throws Exception {
		ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 3));

		// Button 16 shows the drawing board; the wait for a nonzero width keeps the pinch from
		// landing on a board that has not been laid out.
		button(16).performClick();
		DrawWhiteBoardView drawBoard = Main.controller.drawWhiteBoardView;
		AppTestSupport.waitFor("the drawing board", () -> drawBoard.getWidth() > 0);
		// Taken before the pinch so the zoom can be measured against it.
		int width = drawBoard.boardLayoutParams.width;
		ReaderTestSupport.pinch(drawBoard, 40, 60);
		// The fingers' spread grows from 40 to 60, a ratio of 3/2, so a board 400 wide should
		// become 600; the delta of 2 absorbs rounding.
		assertEquals("zoomed by the fingers' spread", width * 3 / 2, drawBoard.boardLayoutParams.width, 2);

		// The last child of the dialog's middle bar is a group, and the click goes to that group's
		// second child; these indices tie the test to the bar's layout order.
		ViewGroup tools = find(drawBoard, BasicDialogView.class).getMiddleBarLayout();
		((ViewGroup) tools.getChildAt(tools.getChildCount() - 1)).getChildAt(1).performClick();
		AppTestSupport.waitFor("the zoomed board", () -> true);
		touch(drawBoard, 40, 5);
		// The touch counts as a stroke only if a DrawObject now sits under the board.
		assertNotNull("a stroke", find(drawBoard, DrawObject.class));

		// Button 15 shows the text board.
		button(15).performClick();
		TextWhiteBoardView textBoard = Main.controller.textWhiteBoardView;
		HtmlEditText editor = find(textBoard, HtmlEditText.class);
		// what the editor's page reports as the teacher types
		Object page = shadowOf(editor).getJavascriptInterface("SummerNote");
		// The interface object's class is known only at run time, so onChange is found by
		// reflection and made accessible before the page's change report is replayed.
		Method typed = page.getClass().getMethod("onChange", String.class);
		typed.setAccessible(true);
		typed.invoke(page, "<div>Today: fractions</div>");
		// The editor reports its text without the wrapping tags: "<div>Today: fractions</div>"
		// becomes "Today: fractions".
		AppTestSupport.waitFor("the typed text", () -> editor.getHtmlText().equals("Today: fractions"));

		AppTestSupport.waitFor("the text board", () -> textBoard.getWidth() > 0);
		// Margins before the drag; a touch moved by 30 and 40 should shift them by exactly that,
		// so a board at left 10, top 20 ends at 40, 60.
		int left = margins(textBoard).leftMargin, top = margins(textBoard).topMargin;
		touch(textBoard, 30, 40);
		assertEquals(left + 30, margins(textBoard).leftMargin);
		assertEquals(top + 40, margins(textBoard).topMargin);
		// Closing the board through its dialog both hides it and releases button 15, so the
		// toolbar's pressed state follows the board.
		find(textBoard, BasicDialogView.class).closeButton.performClick();
		assertEquals(View.GONE, textBoard.getVisibility());
		assertFalse(button(15).getIsPressed());
	}

	@Test
	public void pickerTimerClassProgressHelpAndQrScan() throws Exception {
		// get() hands back the Main activity, whose class progress, bookmarks and guide the later
		// steps read.
		Main reader = ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 3)).get();

		button(71).performClick();
		// Button 71 is pressed before 80, whose picker is filled in next.
		button(80).performClick();
		// The fields come in depth-first order: the first two take the range and the third shows
		// the pick.
		List<CustomEditText> fields = all(Main.controller.numberChooser, CustomEditText.class);
		fields.get(0).setText("1");
		fields.get(1).setText("30");
		all(Main.controller.numberChooser, Spinner.class).get(1).setSelection(1);
		button(Main.controller.numberChooser, "開始").performClick();
		// The pick is read from the third field and must fall inside 1 to 30, inclusive at both
		// ends.
		int picked = Integer.parseInt(fields.get(2).getText().toString());
		assertTrue(picked >= 1 && picked <= 30);

		// Button 81 shows the timer; pressing it a second time hides it again.
		button(81).performClick();
		List<CustomEditText> clock = all(Main.controller.timerView, CustomEditText.class);
		button(Main.controller.timerView, "開始").performClick();
		// The third clock field is the seconds, which read "00" until the running timer has
		// counted.
		AppTestSupport.waitFor("the seconds counted", () -> !clock.get(2).getText().toString().equals("00"));
		button(81).performClick();
		assertEquals(View.GONE, Main.controller.timerView.getVisibility());

		button(43).performClick();
		ClassProgressView progress = Main.controller.classProgressView;
		// The second field takes the class name; saving puts it in the first entry of the reader's
		// class progress.
		all(progress, CustomEditText.class).get(1).setText("Class 7A");
		button(progress, "儲存").performClick();
		assertEquals("Class 7A", reader.classProgress.get(0).get("className"));
		// Deleting clears the entry again, which the reader reports as no bookmark at index 0.
		button(progress, "刪除").performClick();
		assertFalse(reader.hasBookmark(0));
		find(progress, BasicDialogView.class).closeButton.performClick();
		assertEquals(View.GONE, progress.getVisibility());

		// Button 29 shows the guide, and each tap on its picture moves on one page.
		button(29).performClick();
		for (int guidePage = 1; guidePage <= 5; guidePage++) {
			assertEquals(View.VISIBLE, reader.guideView.getVisibility());
			find(reader.guideView, ImageView.class).performClick();
		}
		// After the fifth tap the guide closes itself.
		assertEquals("closed after its five pages", View.GONE, reader.guideView.getVisibility());

		// The scanner app is registered in Robolectric's package manager with a launcher filter,
		// so the app finds it installed.
		ComponentName scanner = new ComponentName("la.droid.qr", "la.droid.qr.Scan");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(reader.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(reader.getPackageManager()).addIntentFilterForActivity(scanner, launcher);
		button(48).performClick();
		// Button 48 starts the scanner's activity, and the reader finishes as it leaves.
		assertEquals(scanner, shadowOf(reader).getNextStartedActivity().getComponent());
		assertTrue("the book is left for the scanner", reader.isFinishing());
	}

	/** Every view of the type under root, depth first. */
	private static <T extends View> List<T> all(View root, Class<T> type) {
		// Search order is depth first, so the list follows the views' order in the layout.
		List<T> found = new ArrayList<>();
		// A matching view is added alone and its children are not searched, so a match nested
		// inside another match is not returned.
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
