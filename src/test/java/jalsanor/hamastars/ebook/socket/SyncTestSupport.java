package jalsanor.hamastars.ebook.socket;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import stubs.server.AppServer;
import stubs.server.SyncFrame;
import stubs.server.SyncRelayServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/**
 * A classroom for the sync tests: the app's server and the sync relay on loopback with the room
 * "Physics", the app's reader logged in on the book "physics" and joined through the lobby, and
 * other readers that speak the relay's protocol themselves (Peer). Android's part is done here
 * too: starting and stopping the sync service, and the screens coming and going.
 */
public class SyncTestSupport {
	public static final String ROOM = "12";
	/**
	 * Read when the class loads, before any test appends to it, so that reset() can restore it.
	 */
	private static final String TEACHER_ORDER = Config.buttonTeacherOrder;
	/**
	 * Static because runServices runs from waitFor. There is one service instance at a time, as in
	 * a real process.
	 */
	private static ServiceController<ServiceManager> service;

	public final AppServer server;
	public final SyncRelayServer relay;
	public ActivityController<Main> reader;

	public SyncTestSupport() throws Exception {
		// Cleared first, so state left by an earlier test cannot leak in.
		reset();
		server = AppTestSupport.startServerWithAmy();
		// Port 0 takes any free port.
		relay = new SyncRelayServer().start(0);
		relay.addRoom(ROOM, "Physics");
		server.setSyncRelay(relay);
	}

	public void close() {
		// The service ends before its relay goes, so it does not react to the lost connection.
		stopServices();
		relay.stop();
		server.stop();
		reset();
	}

	/** A new app process: nothing synced, no stream, the toolbar of the edition. */
	private static void reset() {
		GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
		GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		GlobalSetting.screenSynObserveState = null;
		GlobalSetting.UID = null;
		GlobalSetting.meetingRoomID = null;
		GlobalSetting.currentStreamUID = null;
		GlobalSetting.isDualSyncEnabled = false;
		GlobalSetting.webCamView = null;
		GlobalSetting.progressDialog = null;
		ServiceManager.isConnected = false;
		ServiceManager.isReconnect = false;
		Config.buttonTeacherOrder = TEACHER_ORDER;
		Config.videoStreamEnable = false;
	}

	/** Logs in as amy on the start screen and opens the book "physics" as the bookcase does. */
	public Main openReader() throws Exception {
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the login screen", () -> find(start.getWindow().getDecorView(), LoginView.class) != null);
		// The form's children are used by position: 0 account, 1 password, 5 log-in button.
		ViewGroup form = (ViewGroup) find(start.getWindow().getDecorView(), LoginView.class).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("amy");
		((EditText) form.getChildAt(1)).setText("secret");
		form.getChildAt(5).performClick();
		waitFor("the login", () -> GlobalSetting.isLogIn);
		// Four pages, in a folder named "physics", the book name the peers send.
		File book = TestBooks.makeBook(new File(Files.createTempDirectory("books").toFile(), "physics"), "Physics", 4);
		OpenBookOperation.getSelf().startBook(start, book.getAbsolutePath());
		// The reader is built from the intent the bookcase started.
		reader = Robolectric.buildActivity(Main.class, shadowOf(start).getNextStartedActivity()).setup();
		return reader.get();
	}

	/** The activity the reader started, built as Android does; the reader goes to the background. */
	public <T extends Activity> ActivityController<T> started(Class<T> type) {
		Intent intent = shadowOf(reader.get()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("the reader started " + intent + ", not " + type.getSimpleName());
		// Android pauses the reader when a screen opens over it.
		reader.pause();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** A screen over the reader has finished: back to the reader. */
	public void backToReader(ActivityController<? extends Activity> screen) {
		if (!screen.get().isFinishing())
			fail(screen.get().getClass().getSimpleName() + " is still open");
		// The finished screen's lifecycle ends before the reader resumes.
		screen.pause().stop().destroy();
		reader.resume();
	}

	/** Taps the sync button of the reader's toolbar and chooses the room in the lobby. */
	public ActivityController<LobbyActivity> enterRoom() {
		Main.controller.buttonController.synButton.performClick();
		ActivityController<LobbyActivity> lobby = started(LobbyActivity.class);
		View screen = lobby.get().getWindow().getDecorView();
		waitFor("the room list", () -> button(screen, "Physics") != null);
		button(screen, "Physics").performClick();
		waitFor("the room", () -> GlobalSetting.screenSynState != GlobalSetting.ScreenSynState.screenSynStateNone);
		return lobby;
	}

	/** "開始同步" in the room's console: back to the book, following or leading the room. */
	public void startSync(ActivityController<LobbyActivity> lobby) {
		button(lobby.get().getWindow().getDecorView(), "開始同步").performClick();
		backToReader(lobby);
	}

	/** Does what Android does with the app's startService and stopService calls. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Stops are handled first, so a stop queued with a start doesn't destroy the new service.
		while (shadowOf(app).getNextStoppedService() != null) {
			if (service != null)
				service.destroy();
			service = null;
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Created once. Later starts reach the same instance, as on Android.
			if (service == null)
				service = Robolectric.buildService(ServiceManager.class, started).create();
			service.withIntent(started).startCommand(0, 1);
		}
	}

	/** Ends the service a test left running, as Android does when the app ends. */
	public static void stopServices() {
		// Requests still pending are handled first.
		runServices();
		if (service != null)
			service.destroy();
		service = null;
	}

	/** Runs the main looper, its clock and the services until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Fails after 15 seconds. Services run on every poll.
		AppTestSupport.waitFor(what, 15000, SyncTestSupport::runServices, condition);
	}

	/** The button whose text starts with this, or null. */
	public static Button button(View root, String text) {
		// Matched by prefix, depth first, in child order.
		if (root instanceof Button && ((Button) root).getText().toString().startsWith(text))
			return (Button) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button found = button(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A small JPEG of one colour, as a camera frame or a page picture. */
	public static byte[] jpeg(int colour) {
		// 32 by 24: the width the screenshot test checks.
		Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** A page's notes with one red stroke, in the single page note format. */
	public static String stroke(int page, String identifier) {
		// ForeColor -65536 is 0xFFFF0000, opaque red.
		return "<?xml version=\"1.0\"?><ProcedureSliceList><ProcedureSlice page=\"" + page + "\"><UserCreateObjectList>"
				+ "<UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.BrushObjectFormatter\" Identifier=\"" + identifier
				+ "\" InitialTargetSize.Width=\"1024\" InitialTargetSize.Height=\"768\" BoundaryPoint.Bounds.Location.X=\"64\""
				+ " BoundaryPoint.Bounds.Location.Y=\"36\" BoundaryPoint.Bounds.Size.Width=\"256\" BoundaryPoint.Bounds.Size.Height=\"180\""
				+ " ForeColor=\"-65536\" PixelSize=\"4\" LayerIndex=\"2\" isAddedFromEditMode=\"0\"><Points><Point X=\"64\" Y=\"36\" />"
				+ "<Point X=\"320\" Y=\"216\" /></Points></UserCreateObject></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>";
	}

	/**
	 * Another reader of the room, speaking the relay's protocol as the app does: it logs in,
	 * echoes connection checks, answers nothing by itself and keeps every other frame it gets.
	 */
	public class Peer implements AutoCloseable {
		private final Socket socket;
		private final OutputStream out;
		/**
		 * Filled by the reading thread and drained by await on the test thread.
		 */
		private final LinkedBlockingQueue<SyncFrame> frames = new LinkedBlockingQueue<SyncFrame>();
		/**
		 * Volatile: written by the reading thread, read by sendUdp on the test thread.
		 */
		public volatile String uid;

		/** Logs in as account and enters the room. */
		public Peer(String account) throws IOException {
			socket = new Socket("127.0.0.1", relay.getPort());
			out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reading = new Thread(() -> {
				try {
					SyncFrame frame;
					while ((frame = SyncFrame.read(in)) != null) {
						// Handled here, not queued: the UID the relay assigns, and connection
						// checks, which are echoed back unchanged.
						if (frame.first(MessageDataType.messageDataTypeSetUID) != null)
							uid = frame.getText(MessageDataType.messageDataTypeSetUID);
						else if (message(frame) == ScreenSyncMessage.connectionMessageConnectionCheck)
							send(frame);
						else
							frames.add(frame);
					}
				} catch (IOException e) {
					// the peer left
				}
			});
			// A daemon, so a blocked read doesn't keep the JVM alive.
			reading.setDaemon(true);
			reading.start();
			send(ScreenSyncMessage.connectionMessageUpdateInfo, "<UserInfo><Account>" + account + "</Account><UserName>" + account
					+ "</UserName><Device>AndroidPad</Device></UserInfo>");
			send(ScreenSyncMessage.connectionMessageRequestEnterRoom, ROOM);
			// Returns only once the relay has set the sync state, that is, once the peer is in the
			// room.
			await(ScreenSyncMessage.connectionMessageSetSyncState);
		}

		public void send(SyncFrame frame) {
			try {
				// Both the reading thread (echoes) and the test thread write here, so frames must
				// not interleave.
				synchronized (out) {
					out.write(frame.toBytes());
				}
			} catch (IOException e) {
				fail("the peer can't send: " + e);
			}
		}

		/** A message in the item type of its family (Connection, BrowserSync, ScreenSync). */
		public void send(ScreenSyncMessage message, String option) {
			// The item type comes from the message name's prefix.
			MessageDataType type = message.name().startsWith("connection") ? MessageDataType.messageDataTypeConnectionMessage
					: message.name().startsWith("browser") ? MessageDataType.messageDataTypeBrowserSyncMessage
					: MessageDataType.messageDataTypeScreenSyncMessage;
			send(new SyncFrame().addContent(type, message, option.getBytes(StandardCharsets.UTF_8)));
		}

		/** A media frame over UDP, as the app's service sends it: the item and this peer's UID. */
		public void sendUdp(MessageDataType type, byte[] media) throws IOException {
			// Carries the UID the relay set for this peer.
			byte[] frame = new SyncFrame().add(type, media).addText(MessageDataType.messageDataTypeUID, uid).toBytes();
			try (DatagramSocket udp = new DatagramSocket()) {
				udp.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), relay.getUdpPort()));
			}
		}

		/** Waits, letting the app work, for the next frame with this message (or item type). */
		public SyncFrame await(Object messageOrType) {
			// An array so that the lambda can store the frame.
			SyncFrame[] found = new SyncFrame[1];
			waitFor("the peer to get " + messageOrType, () -> {
				SyncFrame frame;
				// Frames that don't match are dropped, so awaiting a later message discards any
				// earlier ones.
				while (found[0] == null && (frame = frames.poll()) != null) {
					if (message(frame) == messageOrType || (messageOrType instanceof MessageDataType && frame.first((MessageDataType) messageOrType) != null))
						found[0] = frame;
				}
				return found[0] != null;
			});
			return found[0];
		}

		/** The content message of the frame's first content item, or null. */
		public ScreenSyncMessage message(SyncFrame frame) {
			for (SyncFrame.Item item : frame.items) {
				if (item.isContent())
					return item.getMessage();
			}
			return null;
		}

		public String option(SyncFrame frame) {
			for (SyncFrame.Item item : frame.items) {
				if (item.isContent())
					return item.getOptionText();
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket ends the reading thread through its IOException.
			socket.close();
		}
	}
}
