/*
 * Robolectric tests that drive the PDF viewer end to end against an in-process app server and, for
 * the classroom tests, a sync relay with room R1. Each test first brings MainActivity to its login
 * screen. It then either opens a generated PDF through the bookcase's startBook path, or joins R1
 * through ServiceManager and adds a Member socket client. Member's reader thread stores the text
 * of every screen and browser sync message it receives, so the tests poll it with waitFor.
 * tearDown resets the static GlobalSetting, Config and receiver state that the helpers change,
 * because those statics outlive a single test.
 */
package jalsanor.hamastars.ebook.PDFViewer;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.TestPDFs;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.socket.EBookBroadcastReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.DataTypeOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;
import stubs.server.AppServer;
import stubs.server.SyncFrame;
import stubs.server.SyncRelayServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/**
 * Native graphics gives real pixel values when drawing and reading bitmaps, which shownColour and
 * the JPEG colour checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewerActivityTest {

	private AppServer server;
	/**
	 * Created only by startRelay, so it stays null in tests that never enter a room; tearDown
	 * checks for that before stopping it.
	 */
	private SyncRelayServer relay;
	/**
	 * Set only by joinWithService; like relay it may be null at tearDown.
	 */
	private ServiceController<ServiceManager> service;
	private MainActivity app;
	private PDFViewerActivity activity;
	private PDFView pdfView;

	@Before
	public void setUp() throws Exception {
		// A fresh server for every test; tearDown always stops it, after the service and relay.
		server = AppTestSupport.startServer();
		AppTestSupport.grantPermissions();
	}

	@After
	public void tearDown() {
		// Clears the sync state that joinWithService passed to the receiver, so the next test does
		// not start with this test's room role.
		EBookBroadcastReceiver.setSyncState(DataTypeOperation.intToByteArray(0));
		GlobalSetting.initialMeetingRoomID = null;
		GlobalSetting.Account = "";
		// Undoes startRelay's host setting along with the room and account set by joinWithService.
		Config.screenSyncHostIP = null;
		if (service != null)
			service.destroy();
		if (relay != null)
			relay.stop();
		server.stop();
	}

	private void startApp() {
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login view shows up asynchronously after setup, so the test polls for it instead of
		// checking once.
		waitFor("the login screen", () -> find(app.getWindow().getDecorView(), LoginView.class) != null);
	}

	/**
	 * Puts a PDF book (a folder with a PDF and no book index) on the shelf, opens it as the
	 * bookcase opens a tapped book and waits for its pages.
	 */
	private void open(int... colours) throws Exception {
		// The folder name doubles as the book name; with no index file beside the PDF, the
		// bookcase opens it as a PDF book.
		File book = new File(Config.SDCardRoot, Config.RootDirectoryPath + File.separator + "Physics");
		TestPDFs.pdf(new File(book, "Physics.pdf"), colours);
		OpenBookOperation.getSelf().startBook(app, book.getPath());
		// startBook only records the intent under Robolectric, so the test builds
		// PDFViewerActivity itself from that exact intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		activity = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
		pdfView = find(activity.getWindow().getDecorView(), PDFView.class);
		// Pages load in the background; the count matches the number of colours only once the
		// document is fully loaded.
		waitFor("the PDF pages", () -> pdfView.getPageCount() == colours.length);
	}

	/** The colour shown in the middle of the view, a little below its top. */
	private int shownColour() {
		Bitmap screen = Utility.getScreenshot(pdfView, null, Bitmap.Config.ARGB_8888);
		// y = 10 samples whichever page sits at the top of the scroll, so after scrolling one page
		// down this reads the second page's colour.
		return screen.getPixel(screen.getWidth() / 2, 10);
	}

	/**
	 * Moving the finger up from fromY to toY scrolls the content down by fromY - toY pixels; the
	 * three events are 50 ms apart at x = 50.
	 */
	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
		pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void aPDFBookFromTheBookcaseShowsItsPagesAndScrolls() throws Exception {
		startApp();
		open(Color.RED, Color.GREEN, Color.BLUE);
		assertEquals(3, pdfView.getPageCount());
		// Expects each page fitted to the view width at a height of 1.5 times that width. For a
		// width of 480 that gives 720 per page and 2160 for three pages, with 3 px allowed for
		// rounding.
		assertEquals(pdfView.getWidth() * 1.5f * 3, pdfView.getTotalHeight(), 3f);
		assertEquals(Color.RED, shownColour());

		// one page down: the second page is at the top
		float pageHeight = pdfView.getWidth() * 1.5f;
		// A drag of exactly one page height, from pageHeight + 20 to 20; for a width of 480 that
		// is 740 to 20.
		drag(pageHeight + 20, 20);
		waitFor("the second page", () -> shownColour() == Color.GREEN);
	}

	@Test
	public void aChosenPageRangeIsRenderedAndSentToTheRoom() throws Exception {
		startApp();
		// Entering the room before opening the book makes this app the room's sender, which the
		// range-sync button needs.
		Member student = enterRoom();
		open(Color.RED, Color.GREEN, Color.BLUE);
		button(activity.getWindow().getDecorView(), "同步").performClick();
		CaptureSettingView capture = find(activity.getWindow().getDecorView(), CaptureSettingView.class);
		// The first field is the start page and the second is the end page; both are 1-based.
		List<CustomEditText> range = all(capture, CustomEditText.class);

		// a range outside the document is refused and the dialog stays
		range.get(0).setText("2");
		range.get(1).setText("4");
		button(capture, "同步").performClick();
		// Runs the posted main-thread work so the alert dialog exists before the latest one is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("頁碼 1~3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, capture.getVisibility());

		// pages 3 to 2, given backwards: pages 2 and 3 reach the room in one message, in page order
		range.get(0).setText("3");
		range.get(1).setText("2");
		button(capture, "同步").performClick();
		assertEquals(View.GONE, capture.getVisibility());
		waitFor("the page images", () -> student.received("FormatterType=\"PDFBitmap\"") != null);
		String xml = student.received("FormatterType=\"PDFBitmap\"");
		// Both pages travel in a single message: sequence 0 of a two-page total.
		assertTrue(xml.contains("Sequence=\"0\" TotalPage=\"2\""));
		// Captures a single-digit page index and the base64 JPEG text.
		Matcher images = Pattern.compile("Page=\"(\\d)\" FormatterType=\"PDFBitmap\" Bitmap=\"([^\"]*)\"").matcher(xml);
		int[] colours = { Color.GREEN, Color.BLUE };
		for (int i = 0; i < 2; i++) {
			assertTrue(images.find());
			// Page indices count from 0 within the chosen range, so document page 2 arrives as
			// Page="0" and page 3 as Page="1".
			assertEquals(String.valueOf(i), images.group(1));
			byte[] jpeg = Base64.decode(images.group(2), Base64.DEFAULT);
			Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// nearest() removes JPEG colour noise before the exact comparison.
			assertEquals(colours[i], nearest(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
		}
		// The message must hold no third image.
		assertFalse(images.find());

		// the sender's view then shows the chosen pages; its scrolling is sent as a ratio of their height
		waitFor("the chosen pages", () -> Math.abs(pdfView.getTotalHeight() - pdfView.getWidth() * 1.5f * 2) < 3);
		assertEquals(Color.GREEN, shownColour());
		// Dragging half the total height scrolls to halfway through the chosen pages, which is
		// sent as the ratio 0.5 in the scroll message.
		drag(pdfView.getTotalHeight() / 2 + 10, 10);
		waitFor("the scroll", () -> student.received("pdf:0;0.5") != null);
	}

	@Test
	public void aScreenshotOfThePDFViewReachesTheRoom() throws Exception {
		startApp();
		Member student = enterRoom();
		open(Color.RED, Color.GREEN);
		// The toolbar button labelled "螢幕擷取" captures the PDF view and sends the picture to the
		// room.
		button(activity.getWindow().getDecorView(), "螢幕擷取").performClick();
		waitFor("the screenshot", () -> student.received("Wellero.AddIns.Whiteboard.PDFScreenshot") != null);
		Matcher image = Pattern.compile("Image=\"([^\"]*)\"").matcher(student.received("PDFScreenshot"));
		assertTrue(image.find());
		byte[] jpeg = Base64.decode(image.group(1), Base64.DEFAULT);
		Bitmap screenshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The top of the capture shows the first page, which is red.
		assertEquals(Color.RED, nearest(screenshot.getPixel(screenshot.getWidth() / 2, 10)));
		assertEquals("擷取成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStudentSeesTheSharedScreenshotAndPagesAndFollowsTheScroll() throws Exception {
		startApp();
		// The teacher enters R1 before the app's service does, so the teacher becomes the sender
		// and the app becomes a student.
		startRelay();
		Member teacher = new Member(relay.getPort(), "R1");
		// inRoom is set once the teacher's reader thread receives SetSyncState.
		waitFor("the teacher in the room", () -> teacher.inRoom);
		joinWithService();

		// A single screenshot object inside a page note; the app shows it in a ScreenShotViewer
		// within an alert dialog.
		teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, "<ProcedureSliceList><ProcedureSlice page=\"0\"><UserCreateObjectList>"
				+ "<UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.PDFScreenshot\" Image=\"" + jpeg(Color.RED)
				+ "\"></UserCreateObject></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>");
		waitFor("the screenshot", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ScreenShotViewer.class) != null);
		ScreenShotViewer viewer = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ScreenShotViewer.class);
		// The viewer loads its WebView with HTML that embeds the same base64 JPEG text.
		assertTrue(shadowOf(find(viewer, WebView.class)).getLastLoadData().data.contains(jpeg(Color.RED)));

		// 22 pages, two in each message as the PDF viewer sends them: the first opens the viewer
		int pages = 22;
		teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, pageImages(0, pages));
		waitFor("the PDF viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The viewer is built before sequences 1 to 10 are sent, and it collects them as they
		// arrive.
		activity = Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		for (int sequence = 1; sequence < pages / 2; sequence++)
			teacher.send(ScreenSyncMessage.screenSyncMessageSyncPageNote, pageImages(sequence, pages));
		ScrollView scroll = find(activity.getWindow().getDecorView(), ScrollView.class);
		// The scroll's single child holds one ImageView per received page, in page order.
		waitFor("the pages", () -> ((ViewGroup) scroll.getChildAt(0)).getChildCount() == pages);
		for (int page = 0; page < pages; page++) {
			Bitmap image = ((BitmapDrawable) ((ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(page)).getDrawable()).getBitmap();
			// Page n is grey n * 10, checked with a tolerance of 6 for JPEG loss; for example,
			// page 21 should read a red value of about 210.
			assertEquals(page * 10, Color.red(image.getPixel(5, 5)), 6);
		}

		teacher.send(ScreenSyncMessage.browserSyncMessageScrollBrowser, "pdf:0;0.5");
		// The ratio 0.5 maps to half the content height, so the ScrollView's scrollY must equal
		// half its child's height.
		waitFor("the scroll", () -> scroll.getScrollY() == scroll.getChildAt(0).getHeight() / 2);
	}

	/** A small page picture of one colour as the PDF viewer sends it: JPEG, base64. */
	private static String jpeg(int colour) {
		// Its 10 by 15 size matches the 1.5 height-to-width page shape; JPEG quality is 80.
		Bitmap bitmap = Bitmap.createBitmap(10, 15, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** The message of one sequence of page pictures (page n in grey n * 10), as the PDF viewer writes it. */
	private static String pageImages(int sequence, int total) {
		// Each message covers pages sequence * 2 and sequence * 2 + 1; for example, sequence 3
		// carries pages 6 and 7 in greys 60 and 70.
		String xml = "<?xml version=\"1.0\"?><ProcedureSliceList><ProcedureSlice page=\"0\" PDFID=\"d1\" Sequence=\"" + sequence
				+ "\" TotalPage=\"" + total + "\"><UserCreateObjectList>";
		for (int page = sequence * 2; page < sequence * 2 + 2; page++)
			xml += "<UserCreateObject Page=\"" + page + "\" FormatterType=\"PDFBitmap\" Bitmap=\"" + jpeg(Color.rgb(page * 10, page * 10, page * 10)) + "\"/>";
		return xml + "</UserCreateObjectList></ProcedureSlice></ProcedureSliceList>";
	}

	/**
	 * A classroom session as the lobby starts one: the sync service enters room R1 on the relay
	 * first, so the server makes this member the room's sender (the state is taken as the lobby
	 * takes it), then a student enters.
	 */
	private Member enterRoom() throws Exception {
		startRelay();
		joinWithService();
		return new Member(relay.getPort(), "R1");
	}

	private void startRelay() throws IOException {
		// The relay's port is read back with getPort instead of being fixed.
		relay = new SyncRelayServer().start(0);
		relay.addRoom("R1", "Physics");
		// Points the app's screen-sync client at the local relay; tearDown clears this host again.
		Config.screenSyncHostIP = "127.0.0.1";
		Config.screenSyncHostPort = relay.getPort();
	}

	/** The sync service enters room R1; the state the server gives is taken as the lobby takes it. */
	private void joinWithService() {
		// The service enters the room set in initialMeetingRoomID under this account; Member
		// enters as "ben".
		GlobalSetting.Account = "amy";
		GlobalSetting.initialMeetingRoomID = "R1";
		service = Robolectric.buildService(ServiceManager.class).create().startCommand(0, 1);
		// The service broadcasts SetSyncState only after the relay answers, so the test polls
		// until it arrives.
		waitFor("the sync state", () -> syncState() != null);
		EBookBroadcastReceiver.setSyncState(syncState());
	}

	/** The last SetSyncState the sync service passed on. */
	private static byte[] syncState() {
		// Scans every broadcast recorded so far and overwrites state on each match, so the latest
		// SetSyncState wins; it returns null if there is none yet.
		byte[] state = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ((Config.PackageName + "MAIN_RECEIVER").equals(intent.getAction()) && ScreenSyncMessage.fromMessage(
					ScreenSyncMessage.connectionMessageSetSyncState).equals(intent.getStringExtra("Message")))
				state = intent.getByteArrayExtra("ByteArray");
		return state;
	}

	/** Another member of the room on its own connection to the relay; it keeps the screen and browser sync messages it gets. */
	private static class Member {
		/**
		 * The reader thread adds messages while the test thread iterates in received(); a
		 * copy-on-write list keeps that iteration free of concurrent-modification failures.
		 */
		private final List<String> messages = new CopyOnWriteArrayList<>();
		private final Socket socket;
		/**
		 * Written by the reader thread and polled from the test thread through waitFor, hence
		 * volatile.
		 */
		private volatile boolean inRoom;

		Member(int port, String room) throws IOException {
			socket = new Socket("127.0.0.1", port);
			MessagePackage info = new MessagePackage();
			// The member identifies itself before asking to enter, and the two frames are written
			// in that order.
			info.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageUpdateInfo,
					"<UserInfo><Account>ben</Account><Device>AndroidPhone</Device></UserInfo>");
			socket.getOutputStream().write(info.ToBytes());
			MessagePackage enter = new MessagePackage();
			enter.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestEnterRoom, room);
			socket.getOutputStream().write(enter.ToBytes());
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					// Reads frames until the stream ends, signalled by null, or until an
					// IOException. It keeps only the option text of screen and browser sync items
					// and marks entry when SetSyncState arrives.
					for (SyncFrame frame; (frame = SyncFrame.read(in)) != null;)
						for (SyncFrame.Item item : frame.items)
							if (item.getDataType() == MessageDataType.messageDataTypeScreenSyncMessage
									|| item.getDataType() == MessageDataType.messageDataTypeBrowserSyncMessage)
								messages.add(item.getOptionText());
							else if (item.getMessage() == ScreenSyncMessage.connectionMessageSetSyncState)
								inRoom = true;
				} catch (IOException e) {
					// the relay stopped
				}
			});
			// As a daemon thread, the reader cannot keep the JVM alive if the socket is never
			// closed.
			reader.setDaemon(true);
			reader.start();
		}

		void send(ScreenSyncMessage message, String option) throws IOException {
			MessagePackage frame = new MessagePackage();
			// Scroll messages go out with the browser-sync data type and every other message with
			// the screen-sync type, matching how the reader thread sorts incoming ones.
			if (message == ScreenSyncMessage.browserSyncMessageScrollBrowser)
				frame.addMessageDataTypeBrowserSyncMessage(message, option);
			else
				frame.addMessageDataTypeScreenSyncMessage(message, option);
			socket.getOutputStream().write(frame.ToBytes());
		}

		/** The first message received that contains the text, or null. */
		String received(String text) {
			// Checks messages in arrival order and returns the first one containing the text.
			for (String message : messages)
				if (message.contains(text))
					return message;
			return null;
		}
	}

	/** The plain colour (red, green, blue, black or white) nearest to a JPEG pixel. */
	private static int nearest(int pixel) {
		// Thresholds each channel at 127. For example, (250, 10, 3) becomes red and (200, 200,
		// 200) becomes white.
		return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
	}

	private static BlackTextButton button(View root, String text) {
		// Matches on the text of the first TextView inside each button; if no button matches it
		// throws AssertionError, which fails the test.
		for (BlackTextButton button : all(root, BlackTextButton.class))
			if (text.equals(find(button, TextView.class).getText().toString()))
				return button;
		throw new AssertionError("no button " + text);
	}

	private static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> list = new ArrayList<>();
		// Depth-first search; the children of a matching view are not searched further.
		if (type.isInstance(root))
			list.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				list.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return list;
	}
}
