/*
 * Robolectric tests that build small books with TestBooks, open them in the reader through
 * ReaderTestSupport, and answer exercises with touch events, clicks and keyboard actions as a
 * pupil would. They then read the outcome from the interaction objects, the exam windows, the stub
 * server and the files the app saves. Static helpers build the book XML (object, interactions,
 * connector, rect) and drive the screen (drag, tap, type, press); find looks up objects on the
 * page now shown, so it is called only after turnTo has reached that page. Several tests switch on
 * static Config flags and clear them again in finally blocks, and tearDown closes the reader after
 * every test.
 */
package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.ReaderTestSupport.page;
import static jalsanor.hamastars.ebook.ReaderTestSupport.turnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.WhiteBoardObject.ExamFinishRectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectObject;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Exercises in a book, answered in the reader as a pupil does (connect, drag and drop, touch, type, write, choose), a
 * timed exam with its revision, a practice with its operation record, and the favourite questions of a question bank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExercisesTest extends ReaderTestSupport.LoggedIn {

	@After
	public void tearDown() {
		// Runs even after a failed test, so the reader's static state does not reach the next one.
		ReaderTestSupport.close();
	}

	/** An interaction object of the book at x,y (w x h) on a 300 x 400 page, with more attributes. */
	static String object(String element, String formatter, String id, int x, int y, int w, int h, String more) {
		// The "more" text is inserted as it is before "/>", so it must be whole attributes with
		// their quotes; coordinates are on a 300 x 400 page.
		return "<" + element + " FormatterType=\"Wellero.AddIns.Whiteboard." + formatter + "\" Identifier=\"" + id
				+ "\" LayerIndex=\"1\" BoundaryPoint.Bounds.Location.X=\"" + x + "\" BoundaryPoint.Bounds.Location.Y=\"" + y
				+ "\" BoundaryPoint.Bounds.Size.Width=\"" + w + "\" BoundaryPoint.Bounds.Size.Height=\"" + h
				+ "\" InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\" " + more + "/>";
	}

	static String interactions(String... objects) {
		return "<InteractionObjectList>" + String.join("", objects) + "</InteractionObjectList>";
	}

	static String connector(String id, String from, String to) {
		// A connector has no bounds, only the identifiers of the two objects it joins on the same
		// page.
		return "<InteractionObject FormatterType=\"Wellero.AddIns.Whiteboard.ConnectorObjectFormatter\" Identifier=\"" + id
				+ "\" From=\"" + from + "\" To=\"" + to + "\" InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\"/>";
	}

	static String rect(String id, int x, int y, String more) {
		// Every rect is a 60 x 60 touch rectangle; its kind of exercise comes from the attributes
		// in more, e.g. InteractiveType.
		return object("InteractionObject", "InteractiveTouchRectangleObjectFormatter", id, x, y, 60, 60, more);
	}

	/** The interaction object of the shown page with that identifier. */
	@SuppressWarnings("unchecked")
	static <T extends InteractionObject> T find(String id) {
		// The cast is unchecked, so asking for the wrong type fails only where the result is used.
		return (T) Main.controller.currentProcedureSlice().getInteractionObject(id);
	}

	/** A finger put on one view and lifted on another, moving across the screen between them. */
	static void drag(View from, View to) {
		// The move runs in five steps on a straight line, e.g. from (50, 70) to (230, 310) the
		// third step is at (158, 214).
		int[] start = centre(from), end = centre(to);
		// Events go to the root view so they pass through the view tree as a real finger's would.
		View root = from.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
		for (int step = 1; step <= 5; step++)
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE,
					start[0] + (end[0] - start[0]) * step / 5f, start[1] + (end[1] - start[1]) * step / 5f, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, end[0], end[1], 0));
		AppTestSupport.waitFor("the drop", () -> true);
	}

	/** A tap on the screen in the middle of the view. */
	static void tap(View view) {
		// Runs pending layout first so the view's position on screen is current before its centre
		// is read.
		ShadowLooper.idleMainLooper();
		int[] at = centre(view);
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
	}

	private static int[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates, matching the events dispatched to the root view.
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	/** The button of a floating window that minimises it (its only picture that takes clicks). */
	static View hideButton(ViewGroup window) {
		// Takes the first child picture that takes clicks; with none the test fails with a clear
		// message.
		for (int i = 0; i < window.getChildCount(); i++)
			if (window.getChildAt(i) instanceof ImageView && window.getChildAt(i).hasOnClickListeners())
				return window.getChildAt(i);
		throw new AssertionError("no hide button");
	}

	/** The text views under a view. */
	static List<TextView> texts(View view) {
		List<TextView> texts = new ArrayList<>();
		// Depth first, and EditText counts because it is a TextView, which the dialog-field
		// lookups rely on.
		if (view instanceof TextView)
			texts.add((TextView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** Types into an answer box and finishes with the keyboard's Done key. */
	static void type(InteractiveInputRectangleObject box, String text) {
		box.editText.requestFocus();
		box.editText.setText(text);
		// The Done action is what makes the box check the answer; setting the text alone does not
		// in the input test.
		box.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void timedExamCountsDownIsHandedInMarkedAndRevised() throws Exception {
		File book = ReaderTestSupport.bookFolder("exam");
		// Four pages: a connector with a limited area, an input box expecting 42, a picture to
		// drag onto a slot, and a touch question with the hand-in button.
		TestBooks.makeBook(book, "Exam", new String[] { "Exam", "Interactive", "MouseDragDrop", "General" }, new String[] {
				interactions(rect("a", 20, 40, "InteractiveType=\"InteractiveConnector\""),
						rect("b", 200, 280, "InteractiveType=\"InteractiveConnector\""), connector("ab", "a", "b"),
						object("InteractionObject", "LimitedRangeObjectFormatter", "off", 20, 300, 60, 60, "")),
				interactions(rect("sum", 40, 100, "Answer=\"42\"")),
				"<WhiteboardObjectList>" + object("WhiteboardObject", "PictureObjectFormatter", "ball", 20, 40, 60, 60,
						"isPictureDragObject=\"1\" XFileName=\"Ball.png\"") + "</WhiteboardObjectList>" + interactions(rect("slot", 200, 280, ""),
								connector("ballslot", "ball", "slot")),
				"<WhiteboardObjectList>" + object("WhiteboardObject", "ExamFinishRectangleObjectFormatter", "finish", 100, 320, 100, 60, "")
						+ "</WhiteboardObjectList>" + interactions(rect("yes", 20, 40, "InteractiveType=\"InteractiveCorrectRect\""), rect("no", 200, 40, "")) });
		// The picture file is stored as a .dat in the resource folder and painted yellow.
		TestBooks.picture(new File(book, "Resource/Ball.dat"), Color.YELLOW);
		// 600 seconds makes a ten-minute exam.
		ActivityController<Main> reader = ReaderTestSupport.open(app, timed(book, 600));

		CountingDownLayout countdown = Main.controller.countingDownLayout;
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertTrue(GroupExamHandle.getIsExam());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Compared as text, which works because both times have the same form; after 3 seconds at
		// most 0:09:58 may be left.
		assertTrue(countdown.getRemainTimeText().compareTo("0:09:58") <= 0);
		// Minimising swaps the full window for the small one; tapping the small one brings the
		// full one back.
		hideButton(countdown).performClick();
		assertTrue(countdown.getParent() == null && Main.controller.countingDownMinLayout.getParent() != null);
		tap(Main.controller.countingDownMinLayout);
		assertTrue(countdown.getParent() != null);

		// Right on page 1, wrong (41) on page 2, right on page 3 and wrong on page 4, then the
		// exam is handed in.
		drag(find("a"), find("b"));
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(1);
		type(find("sum"), "41");
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(2);
		drag(find("ball"), find("slot"));
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(3);
		tap(find("no"));
		tap(AppTestSupport.find(page(3), ExamFinishRectangleObject.class));

		// Handed in: the time stops and the wrong pages are listed, the right one is not.
		assertTrue(GroupExamHandle.isExamReviseMode());
		String left = countdown.getRemainTimeText();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The same text after 3 more seconds shows the count-down stopped at hand-in.
		assertEquals(left, countdown.getRemainTimeText());
		ExamRevisedView list = Main.controller.examRevisedView;
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> rows = new ArrayList<>();
		for (TextView row : texts(list))
			rows.add(row.getText().toString());
		// Page numbers start at 1: P2 is the input page and P4 the touch page; the pages answered
		// right are not listed.
		assertEquals("[錯題列表, P2. Page 2, , P4. Page 4, ]", rows.toString());
		hideButton(list).performClick();
		assertTrue(list.getParent() == null && Main.controller.examRevisedMinView.getParent() != null);
		tap(Main.controller.examRevisedMinView);
		assertTrue(list.getParent() != null);

		// Revised: a row turns to its page, which shows the answer given.
		for (TextView row : texts(list))
			if (row.getText().toString().startsWith("P2."))
				row.performClick();
		// The row for P2 turns to page index 1.
		turnTo(1);
		assertEquals("41", ExercisesTest.<InteractiveInputRectangleObject>find("sum").editText.getText().toString());
		// The picture stays where it was put, and shows faintly where it started.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(2);
		InteractiveTouchRectangleObject ball = find("ball");
		// The picture was moved by translation, so its layout position is still where it started.
		assertTrue(ball.getTranslationY() > 0);
		View board = Main.controller.getIndexProcedureSlice(2).motherboard;
		Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(shown));
		int ghost = shown.getPixel(ball.getLeft() + ball.getWidth() / 2, ball.getTop() + ball.getHeight() / 2);
		// The pixel at the start must have less blue than TestBooks.colour(3) and not be plain
		// yellow: something is drawn there, but not the full picture.
		assertTrue(Integer.toHexString(ghost), Color.blue(ghost) < Color.blue(TestBooks.colour(3)) && ghost != Color.YELLOW);

		// Turning the device builds the list's window again: one frame, no second one over it.
		int parts = list.getChildCount();
		RuntimeEnvironment.setQualifiers("+land");
		reader.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// A second frame would raise the child count, so an equal count shows the window was built
		// only once.
		assertEquals(parts, list.getChildCount());
	}

	/** Gives the book an exam time: it becomes a timed exam. */
	static File timed(File book, int seconds) throws Exception {
		File index = new File(book, "index.dat");
		// Adds the attribute by replacing the text "<Book " in index.dat, so every such occurrence
		// gets it.
		Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)
				.replace("<Book ", "<Book ExamTimeSeconds=\"" + seconds + "\" ").getBytes(StandardCharsets.UTF_8));
		return book;
	}

	@Test
	public void examEndsWithItsBookOrWhenTheTimeIsUp() throws Exception {
		String page = interactions(rect("yes", 20, 40, "InteractiveType=\"InteractiveCorrectRect\""));
		ReaderTestSupport.open(app, timed(TestBooks.makeBook(ReaderTestSupport.bookFolder("left"), "Left", new String[] { "General" },
				new String[] { page }), 3));
		CountingDownLayout left = Main.controller.countingDownLayout;
		// The reader is closed while 3 seconds are still left.
		ReaderTestSupport.close();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// After 5 more seconds the time is unchanged and the exam is off, so the count-down ended
		// with its book.
		assertEquals("0:00:03", left.getRemainTimeText());
		assertFalse(GroupExamHandle.getIsExam());

		ReaderTestSupport.open(app, timed(TestBooks.makeBook(ReaderTestSupport.bookFolder("timed"), "Timed", new String[] { "General" },
				new String[] { page }), 2));
		assertTrue(GroupExamHandle.getIsExam());
		// 3 seconds pass a 2-second exam, which is then handed in by itself.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(GroupExamHandle.isExamReviseMode());
		// The one page was not answered, so it is listed as wrong.
		assertTrue(texts(Main.controller.examRevisedView).toString(), texts(Main.controller.examRevisedView).stream()
				.anyMatch(row -> row.getText().toString().equals("P1. Page 1")));
	}

	@Test
	public void practiceIsRecordedAcrossPagesKeptAndSent() throws Exception {
		// Static flags turn on the record button, exam records and sending statements.
		Config.isOperationRecordBtnEnabled = true;
		Config.examinesRecord = true;
		Config.TinCanRecode = true;
		ReaderTestSupport.addButtons("11");
		try {
			File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("practice"), "Practice", new String[] { "General", "General" },
					new String[] { interactions(rect("yes", 20, 40, "Name=\"Q1\" InteractiveType=\"InteractiveCorrectRect\""), rect("no", 200, 40, "Name=\"Q1\"")),
							interactions(rect("sure", 20, 40, "Name=\"Q2\" InteractiveType=\"InteractiveCorrectRect\"")) });
			ReaderTestSupport.open(app, book);
			View record = Main.controller.buttonController.operationRecordButton;

			// The first click starts the record and the second ends it, with Q1 answered wrong and
			// Q2 right in between.
			record.performClick();
			tap(find("no"));
			Main.controller.buttonController.nextPageButton.performClick();
			turnTo(1);
			tap(find("sure"));
			record.performClick();

			// Finished: the wrong question is listed, and the record goes to the server with the account typed in.
			assertTrue(texts(Main.controller.wrongQuestionView).stream().anyMatch(row -> row.getText().toString().endsWith("Q1")));
			AppTestSupport.find(Main.controller.wrongQuestionView, ImageView.class).performClick();
			assertTrue(Main.controller.wrongQuestionView.getParent() == null && Main.controller.wrongQuestionMinView.getParent() != null);
			Main.controller.wrongQuestionMinView.performClick();
			assertTrue(Main.controller.wrongQuestionView.getParent() != null);
			// The upload dialog's first field holds the logged-in account, the second takes the
			// password.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			List<EditText> fields = new ArrayList<>();
			for (TextView text : texts(dialog.getWindow().getDecorView()))
				if (text instanceof EditText)
					fields.add((EditText) text);
			assertEquals("reader", fields.get(0).getText().toString());
			fields.get(1).setText("secret");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTestSupport.waitFor("the record on the server", () -> server.getExamRecords("reader").size() == 1);
			String sent = server.getExamRecords("reader").get(0);
			// The record must carry both pages and each question's answer, N for Q1 and Y for Q2.
			assertTrue(sent, sent.contains("<Status>1</Status>") && sent.contains("Page=\"0\"") && sent.contains("Page=\"1\"")
					&& sent.contains("<KeyName>Q1</KeyName><InputAns>N</InputAns>") && sent.contains("<KeyName>Q2</KeyName><InputAns>Y</InputAns>"));
			// The same text is kept as the only file in the book's Record folder.
			File[] kept = new File(book, "Record").listFiles();
			assertEquals(1, kept.length);
			assertEquals(sent, new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8));
			AppTestSupport.waitFor("the page read sent", () -> server.getStatements("reader").stream()
					.anyMatch(statement -> statement.toString().contains("BooksRead") && statement.toString().contains("/page/2")));

			// A practice sent with a wrong password is refused.
			record.performClick();
			record.performClick();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			texts(dialog.getWindow().getDecorView()).stream().filter(text -> text instanceof EditText).skip(1).findFirst().get().setText("wrong");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTestSupport.waitFor("the refusal", () -> "上傳失敗".equals(ShadowToast.getTextOfLatestToast()));
			// The refused upload leaves the server with the single earlier record.
			assertEquals(1, server.getExamRecords("reader").size());
		} finally {
			Config.isOperationRecordBtnEnabled = false;
			Config.TinCanRecode = false;
		}
	}

	@Test
	public void testsHandedInAreInTheHistoryAndFavouritesAreAddedKeptAfterReopeningAndRemoved() throws Exception {
		Config.randomQuestion = true;
		ReaderTestSupport.addButtons("4");
		try {
			// %1$d is used twice, so group 1 gets Name "Question 1" and Identifier "q1".
			String group = "<InteractionObjectGroupList><InteractionObjectGroup Name=\"Question %1$d\" Identifier=\"q%1$d\"/></InteractionObjectGroupList>";
			File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("bank"), "Bank", new String[] { "Interactive", "General" },
					new String[] { String.format(group, 1) + interactions(rect("sum", 40, 100, "Answer=\"42\""))
							+ "<WhiteboardObjectList>" + object("WhiteboardObject", "TextViewObjectFormatter", "ask", 20, 20, 260, 60, "Text=\"6 x 7 =\"")
							+ object("WhiteboardObject", "RQSendObjectFormatter", "send", 20, 300, 120, 50, "")
							+ object("WhiteboardObject", "RQResetObjectFormatter", "again", 160, 300, 120, 50, "") + "</WhiteboardObjectList>",
							String.format(group, 2) + interactions(rect("sure", 20, 40, "GroupIdentifier=\"q2\"")) });
			ActivityController<RandomQuestionMain> home = openHome(book);
			press(home.get(), "開始測驗");
			// The home only records the reader's intent, so the test starts the reader from it.
			ReaderTestSupport.start(shadowOf(home.get()).getNextStartedActivity());

			// A question page: the question, a send button that counts the right answers, an "again" button.
			assertTrue(texts(page(0)).stream().anyMatch(text -> text.getText().toString().equals("6 x 7 =")));
			InteractiveInputRectangleObject sum = find("sum");
			sum.editText.setText("41");
			press(Main.main, "送出");
			assertEquals("答對 0 / 1", ShadowToast.getTextOfLatestToast());
			// "Again" empties the answer box, so the second send counts 1 of 1.
			press(Main.main, "重新作答");
			assertEquals("", sum.editText.getText().toString());
			sum.editText.setText("42");
			press(Main.main, "送出");
			assertEquals("答對 1 / 1", ShadowToast.getTextOfLatestToast());

			// Marks the shown question as a favourite before the reader and the home are closed.
			Main.controller.buttonController.myFavoriteButton.performClick();
			ReaderTestSupport.close();
			home.pause().stop().destroy();

			home = openHome(book);
			press(home.get(), "測驗歷史");
			assertEquals(1, RandomQuestionMain.viewFlipper.getDisplayedChild());
			// Each handed-in test appears with its date and time, score and duration, here 0 / 1
			// and 1 / 1.
			for (String score : new String[] { "0 / 1", "1 / 1" })
				assertTrue(score, texts(RandomQuestionMain.viewFlipper.getCurrentView()).stream().anyMatch(row -> row.getText().toString()
						.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d  測驗  分數 " + score + "  時間 \\d+:\\d\\d")));
			assertTrue(favourites(home.get()).contains("第 1  Question 1"));
			ReaderTestSupport.addButtons("4");
			press(home.get(), "練習最愛題目");
			ReaderTestSupport.start(shadowOf(home.get()).getNextStartedActivity());
			// Pressing the favourite button on a saved question removes it from the list.
			Main.controller.buttonController.myFavoriteButton.performClick();
			assertFalse(favourites(home.get()).contains("第 1  Question 1"));
			ReaderTestSupport.close();
			home.pause().stop().destroy();
		} finally {
			Config.randomQuestion = false;
			GlobalSetting.isMyFavorite = false;
		}
	}

	@Test
	public void favouritesPracticeTurnsOnlyToTheSavedQuestions() throws Exception {
		Config.randomQuestion = true;
		ReaderTestSupport.addButtons("4");
		try {
			String group = "<InteractionObjectGroupList><InteractionObjectGroup Name=\"Question %1$d\" Identifier=\"q%1$d\"/></InteractionObjectGroupList>";
			File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("practice"), "Practice", new String[] { "General", "General", "General", "General" },
					new String[] { String.format(group, 1), String.format(group, 2), String.format(group, 3), String.format(group, 4) });
			ActivityController<RandomQuestionMain> home = openHome(book);
			press(home.get(), "開始測驗");
			ReaderTestSupport.start(shadowOf(home.get()).getNextStartedActivity());
			// Pages 0 and 2 are marked, page 1 is not; the loop ends on page 3.
			for (int page = 0; page < 3; page++) {
				if (page != 1)
					Main.controller.buttonController.myFavoriteButton.performClick();
				Main.controller.buttonController.nextPageButton.performClick();
				turnTo(page + 1);
			}
			ReaderTestSupport.close();
			// Pausing and resuming the home makes it read the favourites saved meanwhile.
			home.pause().resume();

			// Left on the fourth page: the practice opens at the first favourite, skips the second page, stops at the third.
			ReaderTestSupport.addButtons("4");
			press(home.get(), "我的最愛");
			press(home.get(), "練習最愛題目");
			ReaderTestSupport.start(shadowOf(home.get()).getNextStartedActivity());
			turnTo(0);
			// Next skips page 1, which is not a favourite, and lands on page 2.
			Main.controller.buttonController.nextPageButton.performClick();
			turnTo(2);
			Main.controller.buttonController.nextPageButton.performClick();
			// Page 2 is the last favourite, so next only shows a toast and the page stays.
			assertEquals("此頁為最後一頁", ShadowToast.getTextOfLatestToast());
			assertEquals(2, Main.controller.CurrentSlice);
			Main.controller.buttonController.prevPageButton.performClick();
			turnTo(0);
			ReaderTestSupport.close();
			home.pause().stop().destroy();
		} finally {
			Config.randomQuestion = false;
			GlobalSetting.isMyFavorite = false;
		}
	}

	/** Opens the book from the bookcase's opener: a question-bank book opens at its home. */
	private ActivityController<RandomQuestionMain> openHome(File book) {
		// Started with the app's context; a question-bank book starts RandomQuestionMain, built
		// here from that intent.
		OpenBookOperation.getSelf().startBook(app, book.getAbsolutePath());
		return Robolectric.buildActivity(RandomQuestionMain.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** The texts of the home's favourites page. */
	private static List<String> favourites(RandomQuestionMain home) {
		List<String> list = new ArrayList<>();
		// Child 2 of the flipper is the favourites page.
		for (TextView text : texts(RandomQuestionMain.viewFlipper.getChildAt(2)))
			list.add(text.getText().toString());
		return list;
	}

	/** Presses the button with that label on the screen. */
	private static void press(android.app.Activity screen, String label) {
		for (TextView text : texts(screen.getWindow().getDecorView()))
			if (text.getText().toString().equals(label)) {
				View button = text;
				// Climbs to the nearest parent that takes clicks, stopping at an ImageSection so a
				// page's own listener is not pressed by mistake.
				while (!button.hasOnClickListeners() && button.getParent() instanceof View && !(button.getParent() instanceof ImageSection))
					button = (View) button.getParent();
				if (button.hasOnClickListeners())
					button.performClick();
				else
					tap(button);
				return;
			}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void answersEachKindOfExerciseRightOrWrongAsTheBookSets() throws Exception {
		File book = ReaderTestSupport.bookFolder("exercises");
		// Six pages, one for each kind: connect, drag and drop, touch, input, essay and
		// questionnaire; the first page type makes it an exam.
		TestBooks.makeBook(book, "Exercises", new String[] { "Exam", "MouseDragDrop", "General", "Interactive", "Interactive", "General" },
				new String[] {
						interactions(rect("a", 20, 40, "InteractiveType=\"InteractiveConnector\""),
								rect("b", 200, 280, "InteractiveType=\"InteractiveConnector\""),
								rect("c", 200, 40, "InteractiveType=\"InteractiveConnector\""), connector("ab", "a", "b")),
						"<WhiteboardObjectList>" + object("WhiteboardObject", "PictureObjectFormatter", "ball", 20, 40, 60, 60,
								"isPictureDragObject=\"1\" XFileName=\"Ball.png\"") + "</WhiteboardObjectList>"
								+ interactions(rect("slot", 200, 280, ""), rect("trap", 200, 40, ""), connector("ballslot", "ball", "slot")),
						interactions(rect("yes", 20, 40, "InteractiveType=\"InteractiveCorrectRect\""), rect("no", 200, 40, "")),
						interactions(rect("sum", 40, 100, "Answer=\"42\"")),
						interactions(object("InteractionObject", "EssayQuestionObjectFormatter", "essay", 20, 40, 260, 200, "")),
						"<WhiteboardObjectList>" + object("WhiteboardObject", "AffectObjectFormatter", "sun", 20, 40, 60, 60, "AffectValue=\"S\" GroupIdentifier=\"g\"")
								+ object("WhiteboardObject", "AffectObjectFormatter", "rain", 200, 40, 60, 60, "AffectValue=\"R\" GroupIdentifier=\"g\"")
								+ object("WhiteboardObject", "AffectFinishObjectFormatter", "key", 0, 0, 1, 1,
										"CorrectAnswer=\"sun\" CorrectImageXFileName=\"Good.png\" ErrorImageXFileName=\"Again.png\"") + "</WhiteboardObjectList>" });
		TestBooks.picture(new File(book, "Resource/Ball.dat"), Color.YELLOW);
		TestBooks.picture(new File(book, "Resource/Good.dat"), Color.GREEN);
		TestBooks.picture(new File(book, "Resource/Again.dat"), Color.RED);
		ReaderTestSupport.open(app, book);

		// Connect: a line to the wrong end is no answer, the line of the connector is.
		drag(find("a"), find("c"));
		// Joining a to c leaves the connector of a and b unanswered.
		assertFalse(ExercisesTest.<ConnectorObject>find("ab").getCorrect());
		drag(find("a"), find("b"));
		assertTrue(ExercisesTest.<ConnectorObject>find("ab").getCorrect());
		assertTrue(ExercisesTest.<InteractiveTouchRectangleObject>find("b").getCorrect());

		// Drag and drop: the picture goes back from a wrong place and stays on its own.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(1);
		InteractiveTouchRectangleObject ball = find("ball");
		drag(ball, find("trap"));
		// A drop on the wrong place sends the picture back to its start.
		AppTestSupport.waitFor("the ball back", () -> ball.getTranslationX() == 0);
		assertFalse(ball.getAnswered());
		drag(ball, find("slot"));
		AppTestSupport.waitFor("the ball on its place", () -> ball.getTranslationY() > 0);
		assertTrue(ball.getCorrect());
		assertTrue(ExercisesTest.<ConnectorObject>find("ballslot").getCorrect());

		// Touch: the wrong area is answered wrong, the right one right.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(2);
		tap(find("no"));
		InteractiveTouchRectangleObject no = find("no");
		assertTrue(no.getAnswered());
		assertFalse(no.getCorrect());
		tap(find("yes"));
		assertTrue(ExercisesTest.<InteractiveTouchRectangleObject>find("yes").getCorrect());

		// Input: a wrong answer keeps the box open, the right one closes it.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(3);
		InteractiveInputRectangleObject sum = find("sum");
		type(sum, "41");
		assertFalse(sum.getCorrect());
		assertTrue(sum.editText.isFocusable());
		// Spaces around the number still count as right, and the box then stops taking focus.
		type(sum, " 42 ");
		assertTrue(sum.getCorrect());
		assertFalse(sum.editText.isFocusable());

		// Essay: anything written is an answer.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(4);
		InteractiveInputRectangleObject essay = find("essay");
		assertFalse(essay.getAnswered());
		essay.editText.setText("Clouds are water.");
		assertTrue(essay.getCorrect());
		// The first page's Exam type set the play mode for the whole book.
		assertEquals(GlobalSetting.PlayMode.exam, Main.controller.playMode);

		// Questionnaire: a choice that is not the key shows the book's "again" picture, the key its "good" one.
		Main.controller.buttonController.nextPageButton.performClick();
		turnTo(5);
		tap(findChoice("rain"));
		assertEquals(Color.RED, responsePixel());
		tap(findChoice("sun"));
		assertEquals(Color.GREEN, responsePixel());
	}

	private static AffectObject findChoice(String id) {
		// Questionnaire choices are whiteboard objects, so they are looked up in the page's list
		// rather than with find.
		for (Object view : page(5).whiteBoardObjectList)
			if (view instanceof AffectObject && ((AffectObject) view).identifier.equals(id))
				return (AffectObject) view;
		throw new AssertionError("no choice " + id);
	}

	/** The colour of the response picture the page shows, which is then closed with a tap. */
	private static int responsePixel() {
		ImageView picture = AppTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
		// The pixel is read before the picture is clicked, which closes it for the next choice.
		int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5);
		picture.performClick();
		return pixel;
	}
}
