/*
 * These Robolectric tests check classroom screen sync between the app's reader and a `Peer` that
 * speaks the relay protocol. Each test builds a new `SyncTestSupport` and closes it afterwards.
 * The order of calls is `openReader`, then `enterRoom`, then `startSync`. The app leads when it is
 * first in the room and follows when a teacher `Peer` has already sent `OpenBook`. Peers `send`
 * and `await` frames, and the tests check the app's static state in `Main.controller`,
 * `GlobalSetting` and `ServiceManager` against them.
 */
package jalsanor.hamastars.ebook.socket;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.socket.SyncTestSupport.button;
import static jalsanor.hamastars.ebook.socket.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.PDFViewer.PDFViewerActivity;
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

	/**
	 * Holds the reader, the stub server and the relay for one test. It is replaced in each
	 * `setUp`.
	 */
	private SyncTestSupport classroom;

	@Before
	public void setUp() throws Exception {
		classroom = new SyncTestSupport();
	}

	@After
	public void tearDown() {
		// Closing here runs even when a test fails, so the relay and reader of one test do not
		// carry into the next.
		classroom.close();
	}

	@Test
	public void theFirstInTheRoomLeadsItAndSendsItsBookAgainOnReSync() throws Exception {
		// With no one in the room yet, the app becomes the sender.
		classroom.openReader();
		ActivityController<LobbyActivity> lobby = classroom.enterRoom();
		assertEquals(ScreenSynState.screenSynStateSender, GlobalSetting.screenSynState);
		View console = lobby.get().getWindow().getDecorView();
		// The host's console shows the "收回主控" button once the app leads the room.
		waitFor("the host's console", () -> button(console, "收回主控") != null);

		try (Peer student = classroom.new Peer("bob")) {
			// A student asking for the book gets `OpenBook` back, with "physics" both as the
			// option and in the book-name field.
			student.send(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
			SyncFrame book = student.await(ScreenSyncMessage.screenSyncMessageOpenBook);
			assertEquals("physics", student.option(book));
			assertEquals("physics", book.getText(MessageDataType.messageDataTypeBookName));

			// Tools then re-sync resends the book, a `JumpPage` to the current slice, and the
			// book's notes as a `ProcedureSliceList`.
			classroom.startSync(lobby);
			Main.controller.buttonController.toolsButton.performClick();
			Main.controller.buttonController.reSynButton.performClick();
			assertEquals("physics", student.option(student.await(ScreenSyncMessage.screenSyncMessageOpenBook)));
			assertEquals(String.valueOf(Main.controller.CurrentSlice), student.option(student.await(ScreenSyncMessage.screenSyncMessageJumpPage)));
			assertTrue(student.option(student.await(ScreenSyncMessage.screenSyncMessageSyncBookNote)).contains("<ProcedureSliceList>"));

			// started again while it runs (as the lobby's room list may do): the earlier wake lock is let go
			PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
			Main.main.startService(new Intent(Main.main, ServiceManager.class));
			SyncTestSupport.runServices();
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld() && !first.isHeld());
		}
	}

	@Test
	public void aStudentFollowsTheTeacherStopsFollowingAndJoinsAgain() throws Exception {
		// The teacher speaks first, so the app joins as receiver.
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			ActivityController<LobbyActivity> lobby = classroom.enterRoom();
			assertEquals(ScreenSynState.screenSynStateReceiver, GlobalSetting.screenSynState);
			classroom.startSync(lobby);
			// The app asks for the book name once sync starts.
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "2");
			waitFor("the teacher's page", () -> Main.controller.CurrentSlice == 2);

			// The sync button asks to stop. Yes stops the service, removes its receiver and resets
			// the state to none.
			Main.controller.buttonController.synButton.performClick();
			AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否停止同步", shadowOf(stop).getMessage().toString());
			stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the service to stop", () -> !ServiceManager.isRunning);
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Config.PackageName + "SERVICE_RECEIVER")));
			assertEquals(ScreenSynState.screenSynStateNone, GlobalSetting.screenSynState);
			// Sent while the app is out of sync, so it must not move the reader.
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "3");

			// Joining again asks for the book again. The page stays 2 until the teacher sends a
			// new jump.
			classroom.startSync(classroom.enterRoom());
			assertEquals(ScreenSynState.screenSynStateReceiver, GlobalSetting.screenSynState);
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
			assertEquals(2, Main.controller.CurrentSlice);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "1");
			waitFor("the teacher's page again", () -> Main.controller.CurrentSlice == 1);
		}
	}

	/**
	 * Native graphics is used so the drawn stroke's pixels can be checked for red.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theStudentsReaderFollowsTheTeachersPagesStrokesAndBrowser() throws Exception {
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			classroom.startSync(classroom.enterRoom());
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);

			// The test waits both for slice 1 and for the flip animation to end, so later strokes
			// land on a still page.
			teacher.send(ScreenSyncMessage.screenSyncMessageNextPage, "1");
			waitFor("the next page", () -> Main.controller.CurrentSlice == 1 && !Main.controller.pageTurnEffrect.isFliping());
			// The stroke with identifier "stroke-1" must become a child of the image section and
			// show in red.
			teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, SyncTestSupport.stroke(1, "stroke-1"));
			waitFor("the teacher's stroke", () -> Main.controller.imageSection.userCreateObjectList.size() == 1);
			assertEquals("stroke-1", Main.controller.imageSection.userCreateObjectList.get(0).getIdentifier());
			assertSame(Main.controller.imageSection, ((View) Main.controller.imageSection.userCreateObjectList.get(0)).getParent());
			assertTrue(NoteTestSupport.shows(Main.controller.imageSection, Color.RED));

			String page = classroom.server.getBaseUrl() + "news";
			// An `OpenBrowser` message starts `SyncWebviewActivity` on that URL. A second message
			// loads the new URL into the same web view.
			teacher.send(ScreenSyncMessage.browserSyncMessageOpenBrowser, page);
			waitFor("the shared browser", () -> shadowOf(classroom.reader.get()).peekNextStartedActivity() != null);
			ActivityController<SyncWebviewActivity> browser = classroom.started(SyncWebviewActivity.class);
			WebView web = find(browser.get().getWindow().getDecorView(), WebView.class);
			assertEquals(page, shadowOf(web).getLastLoadedUrl());
			teacher.send(ScreenSyncMessage.browserSyncMessageOpenBrowser, page + "?id=2");
			waitFor("the teacher's next page", () -> (page + "?id=2").equals(shadowOf(web).getLastLoadedUrl()));

			// A page jump closes the browser, and once the test returns to the reader the reader
			// shows the new page.
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "3");
			waitFor("the browser to close", () -> browser.get().isFinishing());
			classroom.backToReader(browser);
			waitFor("the teacher's book again", () -> Main.controller.CurrentSlice == 3);
		}
	}

	@Test
	public void theTeachersPageTurnsStrokesAndBrowserReachTheStudent() throws Exception {
		classroom.openReader();
		ActivityController<LobbyActivity> lobby = classroom.enterRoom();
		try (Peer student = classroom.new Peer("bob")) {
			classroom.startSync(lobby);
			// Turning the page as teacher sends `NextPage` carrying the new slice.
			Main.controller.buttonController.nextPageButton.performClick();
			assertEquals(String.valueOf(Main.controller.CurrentSlice), student.option(student.await(ScreenSyncMessage.screenSyncMessageNextPage)));
			waitFor("the page turn", () -> !Main.controller.pageTurnEffrect.isFliping());

			// Down, move and up with the red brush make one stroke. The page note sent must hold
			// the current slice and a brush object.
			Main.controller.buttonController.drawButton_red.performClick();
			long time = SystemClock.uptimeMillis();
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 60, 80, 0));
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 100, 120, 0));
			String note = student.option(student.await(ScreenSyncMessage.screenSyncMessageSyncPageNote));
			assertTrue(note, note.contains("<ProcedureSlice page=\"" + Main.controller.CurrentSlice + "\">"));
			assertTrue(note, note.contains("BrushObjectFormatter"));

			Main.controller.buttonController.toolsButton.performClick();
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

	@Test
	public void theTeachersScreenshotAndPdfPagesReachTheStudent() throws Exception {
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			classroom.startSync(classroom.enterRoom());
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);

			// A screenshot frame carries the message and the picture bytes. The picture shows as
			// the topmost child of `Main.mainLayout`, 32 pixels wide, until `HideScreenshot`.
			teacher.send(new SyncFrame().addContent(MessageDataType.messageDataTypeScreenSyncMessage, ScreenSyncMessage.screenSyncMessageShowScreenshot, null)
					.add(MessageDataType.messageDataTypeScreenshotImage, SyncTestSupport.jpeg(Color.GREEN)));
			waitFor("the teacher's screenshot", () -> top(Main.mainLayout) instanceof ImageView);
			assertEquals(32, ((BitmapDrawable) ((ImageView) top(Main.mainLayout)).getDrawable()).getBitmap().getWidth());
			teacher.send(ScreenSyncMessage.screenSyncMessageHideScreenshot, "");
			waitFor("the screenshot to go", () -> !(top(Main.mainLayout) instanceof ImageView));

			String picture = Base64.encodeToString(SyncTestSupport.jpeg(Color.BLUE), Base64.DEFAULT);
			// The note describes a PDF with two pages, each a `PDFBitmap` object with the same
			// base64 picture. It opens `PDFViewerActivity` with two page views.
			StringBuilder pdf = new StringBuilder("<?xml version=\"1.0\"?><ProcedureSliceList><ProcedureSlice page=\"0\" PDFID=\"handout\" Sequence=\"0\" TotalPage=\"2\"><UserCreateObjectList>");
			for (int i = 0; i < 2; i++)
				pdf.append("<UserCreateObject Page=\"").append(i).append("\" FormatterType=\"PDFBitmap\" Bitmap=\"").append(picture).append("\"/>");
			teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, pdf.append("</UserCreateObjectList></ProcedureSlice></ProcedureSliceList>").toString());
			waitFor("the PDF viewer", () -> shadowOf(classroom.reader.get()).peekNextStartedActivity() != null);
			ActivityController<PDFViewerActivity> viewer = classroom.started(PDFViewerActivity.class);
			ScrollView pages = find(viewer.get().getWindow().getDecorView(), ScrollView.class);
			assertEquals(2, ((ViewGroup) pages.getChildAt(0)).getChildCount());
			// The scroll message must move the pages down from the top.
			teacher.send(ScreenSyncMessage.browserSyncMessageScrollBrowser, "pdf:0;0.5");
			waitFor("the teacher's scroll", () -> pages.getScrollY() > 0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void videoTheDrawingBoardAndTheQuestionnaireOpenForTheStudent() throws Exception {
		// Both settings are static and set before the reader opens.
		Config.videoStreamEnable = true;
		Config.buttonTeacherOrder += "-32";
		try (Peer teacher = classroom.new Peer("tom")) {
			teacher.send(ScreenSyncMessage.screenSyncMessageOpenBook, "physics");
			classroom.openReader();
			classroom.startSync(classroom.enterRoom());
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
			teacher.send(ScreenSyncMessage.screenSyncMessageJumpPage, "0");

			Main.controller.buttonController.toolsButton.performClick();
			Main.controller.buttonController.videoSynButton.performClick();
			assertTrue(GlobalSetting.webCamView.getParent() == Main.controller.webCamContainer);
			ImageView remote = (ImageView) GlobalSetting.webCamView.getChildAt(1);
			// Each poll sends another video frame. A frame sent before the app listens is lost
			// without stalling the test.
			waitFor("the teacher's video", () -> {
				try {
					teacher.sendUdp(MessageDataType.messageDataTypeVideo, SyncTestSupport.jpeg(Color.RED));
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				return remote.getVisibility() == View.VISIBLE;
			});
			// a frame longer than one datagram comes in pieces, as the service sends it, and shows whole
			Bitmap noise = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
			Random random = new Random(7);
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 90; y++)
					noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			noise.compress(Bitmap.CompressFormat.JPEG, 90, picture);
			byte[] frame = new SyncFrame().add(MessageDataType.messageDataTypeVideo, picture.toByteArray())
					.addText(MessageDataType.messageDataTypeUID, teacher.uid).toBytes();
			assertTrue(frame.length > 8192);
			try (DatagramSocket udp = new DatagramSocket()) {
				// The frame goes in 8192-byte datagrams. A 20000-byte frame, for example, is sent
				// as 8192, 8192 and 3616 bytes and must be shown whole.
				for (int start = 0; start < frame.length; start += 8192)
					udp.send(new DatagramPacket(frame, start, Math.min(8192, frame.length - start), InetAddress.getLoopbackAddress(), Config.screenSyncHostPort));
			}
			waitFor("the long frame", () -> ((BitmapDrawable) remote.getDrawable()).getBitmap().getWidth() == 120);

			// Turning on the shared board sends the app's drawing data first. The teacher then
			// sends a stroke, which appears in red.
			Main.controller.buttonController.multiDrawingButton.performClick();
			assertTrue(GlobalSetting.isDualSyncEnabled);
			teacher.await(MessageDataType.messageDataTypeNoteSyncDrawingData);
			teacher.send(new SyncFrame().addText(MessageDataType.messageDataTypeNoteSyncDrawingData, SyncTestSupport.stroke(0, "teacher-stroke")));
			waitFor("the teacher's stroke", () -> Main.controller.imageSection.userCreateObjectList.size() == 1);
			assertTrue(NoteTestSupport.shows(Main.controller.imageSection, Color.RED));
			Main.controller.buttonController.drawButton_red.performClick();
			long time = SystemClock.uptimeMillis();
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
			// The app's own stroke is sent with the teacher's stroke. Splitting the board on
			// "BrushObjectFormatter" counts two brush objects.
			Main.controller.imageSection.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 100, 120, 0));
			String board = teacher.await(MessageDataType.messageDataTypeNoteSyncDrawingData).getText(MessageDataType.messageDataTypeNoteSyncDrawingData);
			assertTrue(board, board.contains("teacher-stroke"));
			assertEquals(2, board.split("BrushObjectFormatter").length - 1);

			// The questionnaire opens the web activity on a single sign-on URL for amy that leads
			// to the survey page.
			Main.controller.buttonController.questionnaireButton.performClick();
			String survey = classroom.started(SyncWebviewActivity.class).getIntent().getStringExtra("NAVIGATETO");
			assertTrue(survey, survey.startsWith(classroom.server.getBaseUrl() + "singlesignon.aspx?UserID=amy&sPWD="));
			assertTrue(survey, survey.endsWith("&ToURL=" + classroom.server.getBaseUrl() + "SurveyRoom/Survey.aspx?v=m"));
		}
	}

	@Test
	public void aLostConnectionIsReportedAndMadeAgainWithTheTeachersPlaceKept() throws Exception {
		classroom.openReader();
		ActivityController<LobbyActivity> lobby = classroom.enterRoom();
		// The UID is kept so it can be checked after the reconnection.
		String uid = GlobalSetting.UID;
		try (Peer student = classroom.new Peer("bob")) {
			classroom.startSync(lobby);
			// The relay drops amy's connections. The app shows the reconnecting dialog, then
			// connects again as sender with the dialog hidden.
			classroom.relay.dropConnections("amy");
			waitFor("the reconnecting message", () -> shown("重新連線中，請稍候...") != null);
			waitFor("the connection again", () -> ServiceManager.isConnected && !shown("重新連線中，請稍候...").isShowing()
					&& GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender);
			assertEquals(uid, GlobalSetting.UID);
			Main.controller.buttonController.nextPageButton.performClick();
			assertEquals(String.valueOf(Main.controller.CurrentSlice), student.option(student.await(ScreenSyncMessage.screenSyncMessageNextPage)));
		}
	}

	@Test
	public void whenTheServerIsGoneTheStudentIsToldAndMayTryAgain() throws Exception {
		// The teacher leaves when this block ends, before the relay stops.
		try (Peer teacher = classroom.new Peer("tom")) {
			classroom.openReader();
			classroom.startSync(classroom.enterRoom());
		}
		// The port is kept so the relay can be started again at the same address.
		int port = classroom.relay.getPort();
		classroom.relay.stop();
		// With the relay gone, the app shows the no-network dialog, ends sync and shows the toast
		// "同步連線中斷".
		waitFor("the retry dialog", () -> shown("載具無連網路:請檢查當前是否已連上網路") != null);
		AlertDialog retry = shown("載具無連網路:請檢查當前是否已連上網路");
		waitFor("sync to end", () -> !ServiceManager.isRunning && GlobalSetting.screenSynState == ScreenSynState.screenSynStateNone);
		assertEquals("同步連線中斷", ShadowToast.getTextOfLatestToast());

		// The restarted relay needs its room added again. The dialog's retry then rejoins as
		// receiver.
		classroom.relay.start(port);
		classroom.relay.addRoom(SyncTestSupport.ROOM, "Physics");
		try (Peer teacher = classroom.new Peer("tom")) {
			retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the room again", () -> GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver);
			teacher.await(ScreenSyncMessage.screenSyncMessageRequestBookName);
		}
	}

	/** The latest dialog showing a message that starts with this text, or null. */
	private static AlertDialog shown(String message) {
		// Every shown dialog is scanned, and a later match replaces an earlier one, so the latest
		// wins. `String.valueOf` turns a null message into "null".
		AlertDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message))
				found = (AlertDialog) dialog;
		}
		return found;
	}

	private static View top(ViewGroup layout) {
		// The last child is drawn on top. On an empty layout the index is -1 and `getChildAt`
		// gives null.
		return layout.getChildAt(layout.getChildCount() - 1);
	}
}
