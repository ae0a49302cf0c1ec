package jalsanor.hamastars.ebook.socket;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.socket.SyncTestSupport.button;
import static jalsanor.hamastars.ebook.socket.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.socket.SyncTestSupport.Peer;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import stubs.server.SyncFrame;

/**
 * Classroom screen sync between the app's reader and another reader in the same room of the
 * replacement relay. The other reader speaks the relay's protocol itself (Peer): one app is what a
 * test process holds, so the app is the teacher in some tests and the student in others.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSyncTest {

	private SyncTestSupport classroom;

	@Before
	public void setUp() throws Exception {
		classroom = new SyncTestSupport();
	}

	@After
	public void tearDown() {
		classroom.close();
	}

	@Test
	public void theFirstInTheRoomLeadsItAndSendsItsBookAgainOnReSync() throws Exception {
		Config.buttonTeacherOrder += "-24";
		classroom.openReader();
		ActivityController<LobbyActivity> lobby = classroom.enterRoom();
		assertEquals(ScreenSynState.screenSynStateSender, GlobalSetting.screenSynState);
		View console = lobby.get().getWindow().getDecorView();
		waitFor("the host's console", () -> button(console, "收回主控") != null);

		try (Peer student = classroom.new Peer("bob")) {
			student.send(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
			SyncFrame book = student.await(ScreenSyncMessage.screenSyncMessageOpenBook);
			assertEquals("physics", student.option(book));
			assertEquals("physics", book.getText(MessageDataType.messageDataTypeBookName));

			classroom.startSync(lobby);
			Main.controller.buttonController.reSynButton.performClick();
			assertEquals("physics", student.option(student.await(ScreenSyncMessage.screenSyncMessageOpenBook)));
			assertEquals(String.valueOf(Main.controller.CurrentSlice), student.option(student.await(ScreenSyncMessage.screenSyncMessageJumpPage)));
			assertTrue(student.option(student.await(ScreenSyncMessage.screenSyncMessageSyncBookNote)).contains("<ProcedureSliceList>"));
		}
	}

	@Test
	public void aStudentFollowsTheTeacherStopsFollowingAndJoinsAgain() throws Exception {
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			ActivityController<LobbyActivity> lobby = classroom.enterRoom();
			assertEquals(ScreenSynState.screenSynStateReceiver, GlobalSetting.screenSynState);
			classroom.startSync(lobby);
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "2");
			waitFor("the teacher's page", () -> Main.controller.CurrentSlice == 2);

			Main.controller.buttonController.synButton.performClick();
			AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否停止同步", shadowOf(stop).getMessage().toString());
			stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the service to stop", () -> !ServiceManager.isRunning);
			assertEquals(ScreenSynState.screenSynStateNone, GlobalSetting.screenSynState);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "3");

			classroom.startSync(classroom.enterRoom());
			assertEquals(ScreenSynState.screenSynStateReceiver, GlobalSetting.screenSynState);
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "1");
			waitFor("the teacher's page again", () -> Main.controller.CurrentSlice == 1);
		}
	}

	@Test
	public void theStudentsReaderFollowsTheTeachersPagesStrokesAndBrowser() throws Exception {
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			classroom.startSync(classroom.enterRoom());
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);

			teacher.send(ScreenSyncMessage.screenSyncMessageNextPage, "1");
			waitFor("the next page", () -> Main.controller.CurrentSlice == 1 && !Main.controller.pageTurnEffrect.isFliping());
			teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, SyncTestSupport.stroke(1, "stroke-1"));
			waitFor("the teacher's stroke", () -> Main.controller.imageSection.userCreateObjectList.size() == 1);
			assertEquals("stroke-1", Main.controller.imageSection.userCreateObjectList.get(0).getIdentifier());

			String page = classroom.server.getBaseUrl() + "news";
			teacher.send(ScreenSyncMessage.browserSyncMessageOpenBrowser, page);
			waitFor("the shared browser", () -> shadowOf(classroom.reader.get()).peekNextStartedActivity() != null);
			ActivityController<SyncWebviewActivity> browser = classroom.started(SyncWebviewActivity.class);
			WebView web = find(browser.get().getWindow().getDecorView(), WebView.class);
			assertEquals(page, shadowOf(web).getLastLoadedUrl());
			teacher.send(ScreenSyncMessage.browserSyncMessageOpenBrowser, page + "?id=2");
			waitFor("the teacher's next page", () -> (page + "?id=2").equals(shadowOf(web).getLastLoadedUrl()));

			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "3");
			waitFor("the browser to close", () -> browser.get().isFinishing());
			classroom.backToReader(browser);
			waitFor("the teacher's book again", () -> Main.controller.CurrentSlice == 3);
		}
	}

	@Test
	public void theTeachersPageTurnsStrokesAndBrowserReachTheStudent() throws Exception {
		Config.buttonTeacherOrder += "-35";
		classroom.openReader();
		ActivityController<LobbyActivity> lobby = classroom.enterRoom();
		try (Peer student = classroom.new Peer("bob")) {
			classroom.startSync(lobby);
			Main.controller.buttonController.nextPageButton.performClick();
			assertEquals(String.valueOf(Main.controller.CurrentSlice), student.option(student.await(ScreenSyncMessage.screenSyncMessageNextPage)));
			waitFor("the page turn", () -> !Main.controller.pageTurnEffrect.isFliping());

			Main.controller.buttonController.drawButton_red.performClick();
			long time = SystemClock.uptimeMillis();
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 60, 80, 0));
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 100, 120, 0));
			String note = student.option(student.await(ScreenSyncMessage.screenSyncMessageSyncPageNote));
			assertTrue(note, note.contains("<ProcedureSlice page=\"" + Main.controller.CurrentSlice + "\">"));
			assertTrue(note, note.contains("BrushObjectFormatter"));

			Main.controller.buttonController.syncWebBrowserButton.performClick();
			student.await(ScreenSyncMessage.browserSyncMessageOpenBrowser);
			ActivityController<SyncWebviewActivity> browser = classroom.started(SyncWebviewActivity.class);
			WebView web = find(browser.get().getWindow().getDecorView(), WebView.class);
			String page = classroom.server.getBaseUrl() + "news";
			web.loadUrl(page);
			// what the web engine does when the page has loaded
			shadowOf(web).getWebViewClient().onPageFinished(web, page);
			assertEquals(page, student.option(student.await(ScreenSyncMessage.browserSyncMessageOpenBrowser)));
		}
	}
}
