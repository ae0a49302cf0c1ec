package jalsanor.hamastars.ebook.ToolBar;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.ClassProgressView;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.HtmlEditText;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawObject;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** The side tools a teacher opens from the toolbar of an open book. */
@RunWith(RobolectricTestRunner.class)
public class SideToolsTest {

	private static final String TEACHER_ORDER = Config.buttonTeacherOrder;
	private AppServer server;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
	}

	@After
	public void tearDown() {
		Config.buttonTeacherOrder = TEACHER_ORDER;
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void whiteboardsDrawZoomTypeAndDrag() throws Exception {
		ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 3));

		button(16).performClick();
		DrawWhiteBoardView drawBoard = Main.controller.drawWhiteBoardView;
		assertEquals(View.VISIBLE, drawBoard.getVisibility());
		AppTestSupport.waitFor("the board", () -> drawBoard.getWidth() > 0);
		int width = drawBoard.boardLayoutParams.width;
		float[] at = inside(drawBoard);
		touch(drawBoard, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(drawBoard, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0], at[1], at[0] + 20, at[1]);
		touch(drawBoard, MotionEvent.ACTION_MOVE, at[0], at[1], at[0] + 30, at[1]);
		touch(drawBoard, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at[0], at[1], at[0] + 30, at[1]);
		touch(drawBoard, MotionEvent.ACTION_UP, at[0], at[1]);
		assertEquals("zoomed by the fingers' spread", width * 3 / 2, drawBoard.boardLayoutParams.width, 2);

		ViewGroup tools = find(drawBoard, BasicDialogView.class).getMiddleBarLayout();
		((ViewGroup) tools.getChildAt(tools.getChildCount() - 1)).getChildAt(1).performClick();
		AppTestSupport.waitFor("the zoomed board", () -> true);
		at = inside(drawBoard);
		touch(drawBoard, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(drawBoard, MotionEvent.ACTION_MOVE, at[0] + 40, at[1] + 5);
		touch(drawBoard, MotionEvent.ACTION_UP, at[0] + 40, at[1] + 5);
		assertNotNull("a stroke", find(drawBoard, DrawObject.class));

		button(15).performClick();
		TextWhiteBoardView textBoard = Main.controller.textWhiteBoardView;
		assertEquals(View.VISIBLE, textBoard.getVisibility());
		HtmlEditText editor = find(textBoard, HtmlEditText.class);
		Object page = shadowOf(editor).getJavascriptInterface("SummerNote");
		Method typed = page.getClass().getMethod("onChange", String.class);
		typed.setAccessible(true);
		typed.invoke(page, "<div>Today: fractions</div>");
		AppTestSupport.waitFor("the typed text", () -> editor.getHtmlText().equals("Today: fractions"));

		AppTestSupport.waitFor("the text board", () -> textBoard.getWidth() > 0);
		int left = margins(textBoard).leftMargin, top = margins(textBoard).topMargin;
		touch(textBoard, MotionEvent.ACTION_DOWN, 10, 10);
		touch(textBoard, MotionEvent.ACTION_MOVE, 40, 50);
		touch(textBoard, MotionEvent.ACTION_UP, 40, 50);
		assertEquals(left + 30, margins(textBoard).leftMargin);
		assertEquals(top + 40, margins(textBoard).topMargin);

		find(textBoard, BasicDialogView.class).closeButton.performClick();
		assertEquals(View.GONE, textBoard.getVisibility());
		assertFalse(button(15).getIsPressed());
	}

	@Test
	public void pickerTimerClassProgressHelpSearchAndQrScan() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 3);
		textLocation(book, "an apple", "no fruit", "apple pie");
		Config.buttonTeacherOrder = TEACHER_ORDER + "-48";
		Main reader = ReaderTestSupport.open(app, book).get();

		button(71).performClick();
		button(80).performClick();
		List<CustomEditText> fields = all(Main.controller.numberChooser, CustomEditText.class);
		fields.get(0).setText("1");
		fields.get(1).setText("30");
		all(Main.controller.numberChooser, Spinner.class).get(1).setSelection(1);
		find(Main.controller.numberChooser, BlackTextButton.class).performClick();
		int picked = Integer.parseInt(fields.get(2).getText().toString());
		assertTrue(picked >= 1 && picked <= 30);

		button(81).performClick();
		List<CustomEditText> clock = all(Main.controller.timerView, CustomEditText.class);
		((View) withText(Main.controller.timerView, "開始").getParent()).performClick();
		AppTestSupport.waitFor("the seconds counted", () -> !clock.get(2).getText().toString().equals("00"));
		button(81).performClick();
		assertEquals(View.GONE, Main.controller.timerView.getVisibility());

		button(43).performClick();
		ClassProgressView progress = Main.controller.classProgressView;
		assertEquals(View.VISIBLE, progress.getVisibility());
		all(progress, CustomEditText.class).get(1).setText("Class 7A");
		List<BlackTextButton> rowButtons = all(progress, BlackTextButton.class);
		rowButtons.get(0).performClick();
		assertTrue(reader.hasBookmark(0));
		assertEquals("Class 7A", reader.classProgress.get(0).get("className"));
		rowButtons.get(1).performClick();
		assertFalse(reader.hasBookmark(0));
		find(progress, BasicDialogView.class).closeButton.performClick();
		assertEquals(View.GONE, progress.getVisibility());

		button(29).performClick();
		assertEquals(View.VISIBLE, reader.guideView.getVisibility());
		for (int guidePage = 1; guidePage <= 5; guidePage++)
			find(reader.guideView, ImageView.class).performClick();
		assertEquals("closed after its five pages", View.GONE, reader.guideView.getVisibility());

		button(27).performClick();
		AppTestSupport.waitFor("the search panel", () -> Main.controller.searchEngine.getParent() != null);
		find(Main.controller.searchEngine, CustomEditText.class).setText("apple");
		find(Main.controller.searchEngine, BlackTextButton.class).performClick();
		LinearLayout results = (LinearLayout) find(Main.controller.searchEngine, ScrollView.class).getChildAt(0);
		AppTestSupport.waitFor("the results", () -> results.getChildCount() == 4);
		results.getChildAt(2).performClick();
		AppTestSupport.waitFor("the hand on the page of the second result", () -> Main.controller.CurrentSlice == 2
				&& find((View) Main.controller.getIndexProcedureSlice(2).motherboard.section, SearchHandObject.class) != null);

		ComponentName scanner = new ComponentName("la.droid.qr", "la.droid.qr.Scan");
		shadowOf(reader.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(reader.getPackageManager()).addIntentFilterForActivity(scanner, launcher());
		button(48).performClick();
		assertEquals(scanner, shadowOf(reader).getNextStartedActivity().getComponent());
		assertTrue("the book is left for the scanner", reader.isFinishing());
	}

	/** The book's text positions (textlocation.dat): one line of text on each page, a character every 10 px. */
	private static void textLocation(File book, String... pages) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<TextLocation>\n");
		for (String text : pages) {
			xml.append("<ProcedureSlice><TextPositionList Width=\"").append(TestBooks.WIDTH).append("\" Height=\"")
					.append(TestBooks.HEIGHT).append("\">");
			for (int i = 0; i < text.length(); i++)
				xml.append("<TextPosition left=\"").append(10 * i).append("\" top=\"50\">").append(text.charAt(i)).append("</TextPosition>");
			xml.append("</TextPositionList></ProcedureSlice>\n");
		}
		Files.write(new File(book, "textlocation.dat").toPath(), xml.append("</TextLocation>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static IntentFilter launcher() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		return filter;
	}

	/** Every view of the type under root, depth first. */
	private static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	private static TextView withText(View root, String text) {
		for (TextView view : all(root, TextView.class))
			if (view.getText().toString().equals(text))
				return view;
		throw new AssertionError("no " + text);
	}

	/** A point 20 px inside the content of a whiteboard, in the board's coordinates. */
	private static float[] inside(View board) {
		int[] boardAt = new int[2], contentAt = new int[2];
		board.getLocationOnScreen(boardAt);
		find(board, BasicDialogView.class).getContent().getLocationOnScreen(contentAt);
		return new float[] { contentAt[0] - boardAt[0] + 20, contentAt[1] - boardAt[1] + 20 };
	}

	private static android.widget.RelativeLayout.LayoutParams margins(View view) {
		return (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	/** One touch event with a finger at each (x, y) pair given. */
	static void touch(View view, int action, float... xy) {
		int fingers = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[fingers];
		PointerCoords[] coords = new PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
