package jalsanor.hamastars.ebook.ToolBar;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.HtmlEditText;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawObject;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** The side tools a teacher opens from the toolbar of an open book. */
@RunWith(RobolectricTestRunner.class)
public class SideToolsTest {

	private AppServer server;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
	}

	@After
	public void tearDown() {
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
