/*
 * Runs the reader's teaching cloud in Robolectric against the replacement server, playing a
 * teacher and then a student in one test. setUp makes a class of the teacher "reader" and the
 * student "s01", logs in as the teacher, makes a three-page book and sets the static
 * teaching-cloud flag and class id. Each test opens the book with openAsTeacher or openAs, presses
 * toolbar buttons by id and checks toasts, views and what the cloud recorded. Config,
 * GlobalSetting and Main.controller are static and shared by all tests, so tearDown resets them.
 * openAs must run before the reader is used, because it closes the old reader and sets the role
 * and buttons the new one reads.
 */
package jalsanor.hamastars.ebook.TeachingCloud;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.TeachingCloud.View.ShortTextAnswerView;
import jalsanor.hamastars.ebook.Web.WebViewForAlertInform;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.GlobalSetting.TeachingCloudLoginType;
import jalsanor.hamastars.ebook.view.TextImageButton;
import stubs.server.AppServer;
import stubs.server.TeachingCloudService;
import wellero.sanmin.activity.MainActivity;

/** The teaching cloud of a reader: a teacher's quizzes and discussions, a student's answers, on the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeachingCloudTest {
	/**
	 * The one class id given both to the cloud's class and to GlobalSetting;
	 * nothingIsSentWithoutAClassAnExamOrAGroup replaces it with -1.
	 */
	private static final int CLASS_ID = 7;
	/**
	 * Passed with the class id to the cloud to get the id of the exam sent last.
	 */
	private static final String EXAM = "lesson1.apa";

	/**
	 * These fields are set anew in setUp for each test.
	 */
	private AppServer server;
	private TeachingCloudService cloud;
	private MainActivity app;
	private File book;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.addAccount("s01", "pw1", "王小明");
		cloud = server.getTeachingCloud();
		// "reader" is the account startAndLogIn creates, so the teacher of this class is the user
		// who is logged in after setUp.
		cloud.addClass(CLASS_ID, "reader", "s01");
		app = ReaderTestSupport.startAndLogIn(server);
		// Three pages, described "Page 1" to "Page 3". The page picker shows these descriptions.
		book = TestBooks.makeBook(ReaderTestSupport.bookFolder("lesson1"), "Lesson 1", 3);
		// This edition is no teaching-cloud build: the flag, the class and (in openAs) the role are
		// set as a teaching-cloud build and its class setting set them.
		Config.isTeachingCloud = true;
		GlobalSetting.teachingCloudClassID = CLASS_ID;
	}

	@After
	public void tearDown() {
		// Destroys the open reader and restores the toolbar orders before the flags and the login
		// are cleared.
		ReaderTestSupport.close();
		Config.isTeachingCloud = false;
		GlobalSetting.teachingCloudClassID = -1;
		GlobalSetting.teachingCloudLoginType = TeachingCloudLoginType.None;
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	/** Logs in (as the teacher "reader" or a student) and opens the book with these toolbar buttons added. */
	private void openAs(String account, String password, TeachingCloudLoginType type, String buttons) {
		// Ends the earlier reader first, so the reader opened below is the only one open.
		ReaderTestSupport.close();
		// Logs in only on a change of user. Opening as the teacher again right after setUp skips
		// the login screen, and switching from "s01" back to "reader" goes through it.
		if (!account.equals(GlobalSetting.Account))
			ReaderTestSupport.logIn(app, account, password);
		// The role is set after the login and before the book opens, so the new reader starts with
		// it.
		GlobalSetting.teachingCloudLoginType = type;
		// Strings such as "38;38:57-58-59-44-37" go as they are to addButtons, which puts them
		// after "-1:" in the saved toolbar orders. Adding buttons twice does not stack them.
		ReaderTestSupport.addButtons(buttons);
		ReaderTestSupport.open(app, book);
	}

	/** Logs in as the teacher, opens the book with these toolbar buttons added and presses the teaching cloud's and these. */
	private TeachingCloudController openAsTeacher(String buttons, int... pressed) {
		openAs("reader", "secret", TeachingCloudLoginType.Teacher, buttons);
		// 71 is the teaching cloud's own button. The ids in pressed are pressed after it, in the
		// order given, for example 38 then 58.
		press(71);
		for (int id : pressed)
			press(id);
		// The controller of the reader that open just started.
		return Main.controller.teachingCloudController;
	}

	/** Sends the teacher's quiz of this question type (with these answers set) and gives its exam id. */
	private String sendQuiz(TeachingCloudController teacher, String type, String... answers) {
		// For example "單選題" with the answer "4": the type is tapped, then each answer on
		// setAnswerView, then 確定.
		tap(teacher.questionTypesView, type);
		for (String answer : answers)
			tap(teacher.setAnswerView, answer);
		tap(teacher.startAnswerConfirmView, "確定");
		// The test waits for the success toast before asking the cloud, so the exam id read below
		// is the one this quiz created.
		waitFor("the quiz sent", () -> "題目送出成功!".equals(toast()));
		return cloud.getCurrentExamID(EXAM, CLASS_ID);
	}

	/** Presses the toolbar button with this id. */
	private static void press(int id) {
		// Only a visible button with the id counts; a hidden button with the same id is passed
		// over.
		for (Map.Entry<TextImageButton, Integer> entry : GlobalSetting.toolBarButtonId.entrySet())
			if (entry.getValue() == id && entry.getKey().getVisibility() == View.VISIBLE) {
				entry.getKey().performClick();
				waitFor("button " + id, () -> true);
				return;
			}
		// Fails the test when no visible button has the id.
		throw new AssertionError("no button " + id);
	}

	/** Taps the button labelled with the text on the panel. */
	private static void tap(View panel, String text) {
		// Tapping on a hidden panel fails here, before any search.
		assertEquals(View.VISIBLE, panel.getVisibility());
		View button = ReaderTestSupport.button(panel, text);
		assertNotNull("no button " + text, button);
		button.performClick();
	}

	private static String toast() {
		// The latest toast may be left over from an earlier step, so the tests wait for the text
		// they expect.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void teacherSendsAQuizOfTheScreenAndTheStudentAnswersItOnce() {
		TeachingCloudController teacher = openAsTeacher("38;38:57-58-59-44-37", 38, 58);
		assertEquals(View.VISIBLE, teacher.whiteBoardView.getVisibility());
		assertNotNull(teacher.screenshot);
		press(59);
		String exam = sendQuiz(teacher, "單選題", "4");
		// The student's display name, "王小明", appears on the answer state panel once the quiz has
		// reached the class.
		waitFor("the students to answer", () -> ReaderTestSupport.button(teacher.studentAnswerStateView, "王小明") != null);

		openAs("s01", "pw1", TeachingCloudLoginType.Student, "39");
		press(39);
		waitFor("the answer sheet", () -> Main.controller.multiSelectionAnswerView != null
				&& Main.controller.multiSelectionAnswerView.getVisibility() == View.VISIBLE);
		View sheet = Main.controller.multiSelectionAnswerView;
		tap(sheet, "答案送出");
		// Sending with nothing chosen is refused with "未作答" at once, with no wait.
		assertEquals("未作答", toast());
		tap(sheet, "B");
		tap(sheet, "C");
		tap(sheet, "答案送出");
		waitFor("the answer sent", () -> "作答成功".equals(toast()));
		// On a single-choice sheet the later tap replaces the earlier one, so B then C is recorded
		// as "C".
		assertEquals(Collections.singletonMap("s01", "C"), cloud.getAnswers(exam));
		assertEquals(View.GONE, Main.controller.multiSelectionAnswerView.getVisibility());

		press(39);
		// The sheet is not shown a second time; pressing 39 again gives "已作答".
		waitFor("the second try", () -> "已作答".equals(toast()));
	}

	@Test
	public void teacherPicksAPageOfTheBookAndTheStudentWritesTheAnswer() throws Exception {
		TeachingCloudController teacher = openAsTeacher("38;38:57-58-59-44-37", 38, 57);
		// The label is built from the page number and the description of page 2. Picking it puts
		// that page on the whiteboard at the book's width of 300.
		tap(teacher.questionBaseChoiceView, "第 2  Page 2");
		assertEquals(View.VISIBLE, teacher.whiteBoardView.getVisibility());
		assertEquals(TestBooks.WIDTH, teacher.screenshot.getWidth());
		press(59);
		String exam = sendQuiz(teacher, "簡答題");

		openAs("s01", "pw1", TeachingCloudLoginType.Student, "39");
		press(39);
		waitFor("the answer sheet", () -> Main.controller.teachingCloudController.shortTextAnswerView != null
				&& Main.controller.teachingCloudController.shortTextAnswerView.getVisibility() == View.VISIBLE);
		ShortTextAnswerView sheet = Main.controller.teachingCloudController.shortTextAnswerView;
		// The send button has no label to search for, so it is taken by position: child 2 of the
		// sheet's first child.
		View send = ((ViewGroup) sheet.getChildAt(0)).getChildAt(2);
		send.performClick();
		assertEquals("未作答", toast());
		AppTestSupport.find(sheet, EditText.class).setText("光合作用");
		// The inform view is read before sending, so the URL fetched afterwards is the one the
		// send loaded.
		WebView inform = informView();
		send.performClick();
		waitFor("the answer sent", () -> "作答成功".equals(toast()));
		assertEquals(Collections.singletonMap("s01", "光合作用"), cloud.getAnswers(exam));
		assertEquals(View.GONE, sheet.getVisibility());
		// Robolectric's web view loads nothing, so the URL is fetched here to let the server
		// record the inform.
		fetch(shadowOf(inform).getLastLoadedUrl());
		// With CLASS_ID 7 the expected entry is "7 s01: Ans:s01".
		assertEquals(Collections.singletonList(CLASS_ID + " s01: Ans:s01"), cloud.getInforms());
	}

	@Test
	public void teacherAnnouncesTheAnswerAndSeesTheResultsAndTheStudentSeesTheLessonsAnswers() throws Exception {
		TeachingCloudController teacher = openAsTeacher("38;38:58-59-60-55", 38, 58, 59);
		String exam = sendQuiz(teacher, "複選題", "5");
		// 60 opens multiSelectionAnswerView for the teacher to mark the key; A, C and E are stored
		// as "ACE".
		press(60);
		View key = Main.controller.multiSelectionAnswerView;
		tap(key, "A");
		tap(key, "C");
		tap(key, "E");
		tap(key, "答案送出");
		waitFor("the answer announced", () -> "答案公佈成功".equals(toast()));
		assertEquals("ACE", cloud.getSolution(exam));
		assertEquals(View.GONE, key.getVisibility());

		openAs("s01", "pw1", TeachingCloudLoginType.Student, "39-54-55");
		press(39);
		waitFor("the answer sheet", () -> Main.controller.multiSelectionAnswerView != null
				&& Main.controller.multiSelectionAnswerView.getVisibility() == View.VISIBLE);
		View sheet = Main.controller.multiSelectionAnswerView;
		tap(sheet, "A");
		tap(sheet, "E");
		tap(sheet, "答案送出");
		waitFor("the answer sent", () -> "作答成功".equals(toast()));
		press(54);
		// 54 lists the lesson's questions; the spacing of the label must match the view's text
		// exactly.
		waitFor("the lesson's question", () -> ReaderTestSupport.button(Main.controller.lesssonAnswerView, "複選題  已作答") != null);
		press(55);
		String page = resultPage(Main.controller.teachingCloudController.observeStudentAnswerView);
		assertTrue(page, page.contains("答案：ACE") && page.contains("你的答案：AE"));

		// Logs in as the teacher again; pressing 55 this time shows the table of the students'
		// answers.
		openAsTeacher("38;38:58-59-60-55", 38, 55);
		page = resultPage(Main.controller.teachingCloudController.observeStudentAnswerView);
		assertTrue(page, page.contains("<td>王小明</td><td>AE</td>"));
	}

	@Test
	public void groupsDiscussTheTeachersPictureAndTheTeacherSeesTheirResults() throws Exception {
		server.addAccount("s02", "pw2", "李小華");
		// The class is given again with both students, and the group lists both of them.
		cloud.addClass(CLASS_ID, "reader", "s01", "s02");
		cloud.addGroup("reader", "第一組", "s02", "s01");
		openAsTeacher("46;46:61-62", 46);
		ImageSection board = Main.controller.groupDiscussImageSection;
		waitFor("the discussion board", () -> board.getVisibility() == View.VISIBLE && board.getWidth() > 0);
		// The discussion board lies on page 0's section, not over the whole reader.
		assertSame(ReaderTestSupport.page(0), board.getParent());
		press(61);
		waitFor("the discussion on the server", () -> "討論題目送出成功!".equals(toast()));

		openAs("s01", "pw1", TeachingCloudLoginType.Student, "46;46:56");
		press(46);
		waitFor("the teacher's picture", () -> Main.controller.groupDiscussImageSection != null
				&& Main.controller.groupDiscussImageSection.getVisibility() == View.VISIBLE);
		// The student's reader learns the teacher's account from the discussion.
		assertEquals("reader", Main.controller.teacherID);
		press(56);
		waitFor("the group's picture sent", () -> "討論結果送出成功!".equals(toast()));
		press(46);
		assertEquals(View.GONE, Main.controller.groupDiscussImageSection.getVisibility());
		// Closing the discussion gives the page tools page 0's section again, not the board.
		assertSame("the page's tools work on the page again", ReaderTestSupport.page(0), Main.controller.imageSection);
		assertSame(ReaderTestSupport.page(0), Utility.getImageSectionFromPage(0));

		openAsTeacher("46;46:61-62", 46, 62);
		// 62 starts SyncWebviewActivity rather than showing a view, so the test waits for the
		// started intent and fetches its NAVIGATETO URL.
		waitFor("the results page", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SyncWebviewActivity.class.getName(), intent.getComponent().getClassName());
		String page = fetch(intent.getStringExtra("NAVIGATETO"));
		assertTrue(page, page.contains("<h2>第一組</h2>"));
	}

	@Test
	public void whiteboardOpensOnTheScreenAndClosesWithTheExamsCancelButton() {
		TeachingCloudController teacher = openAsTeacher("38;38:58-44-37", 38, 58);
		ImageSection board = teacher.whiteBoardView;
		assertEquals(View.VISIBLE, board.getVisibility());
		// While the whiteboard is open, the main toolbar is hidden and page turning by gesture is
		// off; 44 undoes both below.
		assertEquals(View.INVISIBLE, Main.controller.toolBarFlipper.getVisibility());
		assertFalse(GlobalSetting.isGestureTurnPageEnabled);
		assertSame(teacher.screenshot, ((BitmapDrawable) board.getBackground()).getBitmap());
		// 37 swaps the board's background away from the screenshot, and a second press brings the
		// same bitmap back.
		press(37);
		assertNotSame(teacher.screenshot, ((BitmapDrawable) board.getBackground()).getBitmap());
		press(37);
		assertSame(teacher.screenshot, ((BitmapDrawable) board.getBackground()).getBitmap());

		press(44);
		assertEquals(View.GONE, board.getVisibility());
		assertEquals(View.GONE, teacher.blockingView.getVisibility());
		assertEquals(View.VISIBLE, Main.controller.toolBarFlipper.getVisibility());
		assertTrue(GlobalSetting.isGestureTurnPageEnabled);
		assertEquals(View.GONE, Main.controller.subToolBarView.getVisibility());
	}

	@Test
	public void studentAnswersOnTheQuestionsPictureAndSendsTheTeacherANote() {
		TeachingCloudController teacher = openAsTeacher("38;38:58-59", 38, 58, 59);
		// No answers are set for this type: the question is the picture itself.
		String exam = sendQuiz(teacher, "截圖作答");

		openAs("s01", "pw1", TeachingCloudLoginType.Student, "39-64-65");
		press(39);
		TeachingCloudController student = Main.controller.teachingCloudController;
		waitFor("the question's picture", () -> student.screenShotAnswerImageSection != null
				&& student.screenShotAnswerImageSection.getVisibility() == View.VISIBLE);
		press(64);
		waitFor("the answer sent", () -> "作答成功".equals(toast()));
		// The cloud records a picture answer as "(picture)", not its pixels.
		assertEquals(Collections.singletonMap("s01", "(picture)"), cloud.getAnswers(exam));
		assertEquals(View.GONE, student.screenShotAnswerImageSection.getVisibility());

		press(65);
		// 65 opens a dialog. Confirming it while empty gives "未輸入問題", and the second dialog
		// carries the typed note.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the empty note refused", () -> "未輸入問題".equals(toast()));
		press(65);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		AppTestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("第二題看不懂");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the note sent", () -> "問題已送出".equals(toast()));
		assertEquals(Collections.singletonList("s01: 第二題看不懂"), cloud.getQuestionNotes());
	}

	@Test
	public void nothingIsSentWithoutAClassAnExamOrAGroup() {
		// No quiz has been sent and the cloud has no group yet, so the student's 39 and 56 are
		// each refused with a toast.
		openAs("s01", "pw1", TeachingCloudLoginType.Student, "39-56");
		press(39);
		waitFor("the answer", () -> "目前沒有進行中的測驗".equals(toast()));
		press(56);
		waitFor("the group", () -> "無法取得小組資料".equals(toast()));

		// Without a class the teacher's quiz is refused before anything reaches the cloud, so
		// there is no exam for -1.
		GlobalSetting.teachingCloudClassID = -1;
		TeachingCloudController teacher = openAsTeacher("38;38:58-59", 38, 58, 59);
		tap(teacher.questionTypesView, "是非題");
		tap(teacher.startAnswerConfirmView, "確定");
		assertEquals("班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級", toast());
		assertNull(cloud.getCurrentExamID(EXAM, -1));
	}

	/** The page the result view was given, as its web view loads it (Robolectric's web views load nothing). */
	private static String resultPage(View resultView) throws Exception {
		waitFor("the result page", () -> resultView.getVisibility() == View.VISIBLE);
		// Robolectric's web view loads nothing, so the URL the result view loaded is fetched to
		// get the page text.
		return fetch(shadowOf(AppTestSupport.find(resultView, WebView.class)).getLastLoadedUrl());
	}

	/** The hidden web view that tells the teacher's pages, its last page loaded (as a browser's is before the next). */
	private WebView informView() throws Exception {
		// webView is a private field of the WebViewForAlertInform instance for this app, so
		// reflection reads it.
		Field field = WebViewForAlertInform.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView view = (WebView) field.get(WebViewForAlertInform.getSelf(app));
		// Runs the callbacks of a finished load, so the view counts as having loaded a page before
		// the answer is sent.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		return view;
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8; try-with-resources closes the stream even when reading
		// fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
