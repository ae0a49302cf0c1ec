/*
 * Drives the reader's toolbar through a five-page book, reading the controller's static state and
 * each button's RelativeLayout margins after clicks and synthetic touches. The button helper finds
 * a visible button by numeric id in the global id map, margins reads where it sits, and touch
 * sends a down, an optional move and an up. The tests cover the top bar's layout and slide-in tab,
 * the sub-toolbar that button 71 opens, the drawing and erasing tools, the page-number dialog, the
 * screenshot board, the questionnaire's sign-on redirect and the log line written for each press.
 */
package jalsanor.hamastars.ebook.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.DrawColor;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.TextImageButton;

/** The reader's toolbar, used as a teacher who logged in uses it on an open book. */
@RunWith(RobolectricTestRunner.class)
public class ToolBarTest extends ReaderTestSupport.LoggedIn {

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so a book left open by one test does not
		// carry into the next.
		ReaderTestSupport.close();
	}

	private void openBook() throws Exception {
		// Every test builds the same five-page book, so page indexes run from 0 to 4.
		ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 5));
	}

	@Test
	public void showsSlidesAndGroupsItsButtonsAndLogsEachPress() throws Exception {
		openBook();
		// LogRecord takes its path once, when the class is first used.
		java.lang.reflect.Field path = LogRecord.class.getDeclaredField("logFilePath");
		// The field is private and static, hence setAccessible and get(null).
		path.setAccessible(true);
		File log = new File((String) path.get(null));
		// Deleting the file first makes the line count below cover only the presses of this test.
		log.delete();

		// A logged-in teacher gets the teacher's button order.
		assertEquals(Config.buttonTeacherOrder, Config.buttonOrder);
		int left = -1;
		// Key -1 holds the top bar's ids in display order; each must sit directly in topToolBar
		// with a left margin strictly greater than the one before it, so the ids run left to
		// right.
		for (int id : GlobalSetting.toolBarButtonArrays.get(-1)) {
			assertSame(Main.controller.topToolBar, button(id).getParent());
			assertTrue("button " + id + " right of the one before", margins(button(id)).leftMargin > left);
			left = margins(button(id)).leftMargin;
		}
		// 38 scaled by the device's dpi ratio and truncated to int.
		assertEquals("a phone's button size", (int) (38 * CheckDeviceLayout.scaledRatioByDpi()), Config.buttonSize);
		// left now holds the last button's margin, so its right edge must not pass the screen
		// width.
		assertTrue("the bar fits the screen", left + Config.buttonSize <= Config.ScreenWidth);

		ToolBarDisplayButton tab = Main.controller.toolBarDisplayButton;
		// While hidden the flipper sits above the screen with a negative top margin; one tap on
		// the tab shows it at 0 and a second tap restores the same hidden margin.
		int hiddenTop = margins(Main.controller.toolBarFlipper).topMargin;
		assertTrue(hiddenTop < 0);
		touch(tab, 0, 0);
		assertTrue(Main.controller.toolBarIsShowed);
		assertEquals(0, margins(Main.controller.toolBarFlipper).topMargin);
		touch(tab, 0, 0);
		assertFalse(Main.controller.toolBarIsShowed);
		assertEquals(hiddenTop, margins(Main.controller.toolBarFlipper).topMargin);

		int tabLeft = margins(tab).leftMargin;
		// A drag of 40 px moves the tab by 40; the next drag of -60 would end 20 px left of where
		// it began, and the tab is expected to stay where the first drag left it.
		touch(tab, 40, 0);
		assertEquals(tabLeft + 40, margins(tab).leftMargin);
		touch(tab, -60, 0);
		assertEquals("kept 50 px from the edge", tabLeft + 40, margins(tab).leftMargin);

		// Button 71 toggles the sub-toolbar; its buttons 72, 80 and 81 sit in a row whose parent
		// is the sub-toolbar, hence getParent twice.
		button(71).performClick();
		SubToolBarView sub = Main.controller.subToolBarView;
		assertEquals(View.VISIBLE, sub.getVisibility());
		assertSame(button(71), sub.getParentButton());
		for (int id : new int[] { 72, 80, 81 })
			assertSame(sub, button(id).getParent().getParent());
		button(71).performClick();
		assertEquals(View.GONE, sub.getVisibility());

		// Button 20 picks the pen with the palette's colour; 51 is pressed before switching to 21,
		// the eraser.
		button(20).performClick();
		assertEquals(CurrentTouchState.draw, Main.controller.currentTouchState);
		assertEquals("the palette's pen", DrawColor.userDefined, Main.controller.drawColor);
		button(51).performClick();
		button(21).performClick();
		assertEquals(CurrentTouchState.erase, Main.controller.currentTouchState);
		// 20 and 21 form one group, so pressing 21 releases 20.
		assertTrue(button(21).getIsPressed());
		assertFalse("one choice in the group", button(20).getIsPressed());

		// Five presses since the log was cleared: 71 twice, then 20, 51 and 21; the tab touches
		// add no lines. Each line is a JSON object, and the last one is the eraser's, with the
		// first page logged as page 1.
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertEquals(5, lines.size());
		JSONObject last = new JSONObject(lines.get(4));
		assertEquals("橡皮擦", last.getString("message"));
		assertEquals("1", last.getString("page"));
	}

	@Test
	public void aPageNumberOutsideTheBookTakesItsNearestEnd() throws Exception {
		openBook();
		// The sub-toolbar holds 72, the page-number button that typePage clicks.
		button(71).performClick();
		// 99 is past the end of the five-page book, so the reader goes to the last index, 4.
		typePage("99");
		ReaderTestSupport.turnTo(4);
		// Text that is not a number leaves the current page where it is.
		typePage("two");
		assertEquals("not a number: no jump", 4, Main.controller.CurrentSlice);
		// 0 is before the first page and leads to index 0.
		typePage("0");
		ReaderTestSupport.turnTo(0);
	}

	@Test
	public void theTeachersToolsFitThePhoneInRowsAndShowTheScreenshotBoard() throws Exception {
		openBook();
		button(71).performClick();
		// Positions are read only after the sub-toolbar has been laid out with a width.
		AppTestSupport.waitFor("the tools", () -> Main.controller.subToolBarView.getWidth() > 0);
		int[] at = new int[2];
		// Every tool under key 71 must lie wholly inside the screen on both axes.
		for (int id : GlobalSetting.toolBarButtonArrays.get(71)) {
			button(id).getLocationOnScreen(at);
			assertTrue("button " + id + " on the screen", at[0] >= 0 && at[0] + button(id).getWidth() <= Config.ScreenWidth
					&& at[1] >= 0 && at[1] + button(id).getHeight() <= Config.ScreenHeight);
		}
		// A positive top margin means button 41 was wrapped into a second row.
		assertTrue("in a row below the first", margins(button(41)).topMargin > 0);

		button(41).performClick();
		assertEquals(View.VISIBLE, Main.controller.screenShotButtonBoard.getVisibility());
		// The board is added to the main layout, not to the toolbar.
		assertSame(Main.mainLayout, Main.controller.screenShotButtonBoard.getParent());
	}

	@Test
	public void theQuestionnaireSignsInWithAPasswordOfAnyCharacters() throws Exception {
		// & and + change the meaning of a query string unless they are encoded, so this password
		// exercises the sign-on address's encoding.
		server.addAccount("ann", "a&b+c", "Ann");
		ReaderTestSupport.logIn(app, "ann", "a&b+c");
		openBook();
		button(71).performClick();
		button(67).performClick();
		// Button 67 starts an activity whose NAVIGATETO extra is the sign-on address.
		String survey = shadowOf(Main.main).getNextStartedActivity().getStringExtra("NAVIGATETO");
		HttpURLConnection signOn = (HttpURLConnection) new URL(survey).openConnection();
		// Redirects are not followed, so the status and Location of the sign-on reply itself are
		// what get checked.
		signOn.setInstanceFollowRedirects(false);
		assertEquals(302, signOn.getResponseCode());
		assertEquals(server.getBaseUrl() + "SurveyRoom/Survey.aspx?v=m", signOn.getHeaderField("Location"));
	}

	/** Types a page number into the page-number dialog and confirms it. */
	private static void typePage(String number) {
		button(72).performClick();
		// The dialog that button 72 shows is the latest one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		AppTestSupport.find(dialog.getWindow().getDecorView(), CustomEditText.class).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The shown button with this id. */
	public static TextImageButton button(int id) {
		// More than one button can carry the same id, so only a visible one is returned; the first
		// visible match in map order wins.
		for (Map.Entry<TextImageButton, Integer> entry : GlobalSetting.toolBarButtonId.entrySet())
			if (entry.getValue() == id && entry.getKey().getVisibility() == View.VISIBLE)
				return entry.getKey();
		// When no visible button has the id, the test fails at once instead of getting null.
		throw new AssertionError("no button " + id);
	}

	public static RelativeLayout.LayoutParams margins(View view) {
		// The cast assumes the view sits in a RelativeLayout; params from any other parent throw
		// ClassCastException.
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	/** A finger put down on the view, moved by (dx, dy) and lifted: a tap when it does not move. */
	public static void touch(View view, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		// All three events share the down time now, start at 100,100 and are 20 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// With no displacement no move is sent, so the view sees a plain tap.
		if (dx != 0 || dy != 0)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
		AppTestSupport.waitFor("the toolbar", () -> true);
	}
}
