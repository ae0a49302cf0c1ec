package jalsanor.hamastars.ebook.WhiteBoardObject;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.ReaderTestSupport.page;
import static jalsanor.hamastars.ebook.ReaderTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoard.Section.VideoSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** The objects a book's page carries, built from its index, used as a reader does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageObjectsTest {

	private AppServer server;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		// Each test is a new app with new storage folders; FileProvider keeps the folders it first
		// saw for the life of the process.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
	}

	@After
	public void tearDown() {
		ReaderTestSupport.close();
		Config.SenserEnable = false;
		Config.useMicroPhone = false;
		ShadowAudioRecord.clearSource();
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	/** A whiteboard object of the index at x,y (w x h) of the 300 x 400 page, with its own attributes. */
	static String object(String type, String id, int x, int y, int w, int h, String attributes) {
		return "<WhiteboardObject FormatterType=\"Wellero.AddIns.Whiteboard." + type + "Formatter\" Identifier=\"" + id
				+ "\" LayerIndex=\"1\" BoundaryPoint.Bounds.Location.X=\"" + x + "\" BoundaryPoint.Bounds.Location.Y=\"" + y
				+ "\" BoundaryPoint.Bounds.Size.Width=\"" + w + "\" BoundaryPoint.Bounds.Size.Height=\"" + h
				+ "\" InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\" " + attributes + "/>";
	}

	/** Opens a book of the given pages, each with these whiteboard objects, and returns its first page. */
	private ImageSection open(String name, int pages, String objects) throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder(name), name, pages,
				"<WhiteboardObjectList>" + objects + "</WhiteboardObjectList>");
		ReaderTestSupport.open(app, book);
		return page(0);
	}

	private static <T extends View> T byId(ViewGroup page, Class<T> type, String id) {
		for (int i = 0; i < page.getChildCount(); i++) {
			View child = page.getChildAt(i);
			if (type.isInstance(child) && id.equals(((WhiteBoardObjectBase) child).getIdentifier()))
				return type.cast(child);
		}
		return null;
	}

	/** The player has read the video it was given, as the media player tells when it is ready. */
	private static void prepared(VideoView video) {
		waitFor("the video file", () -> shadowOf(video).getVideoURIString() != null);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
	}

	private Intent started() {
		ShadowLooper.idleMainLooper();
		return shadowOf(Main.main).getNextStartedActivity();
	}

	@Test
	public void bookLinksJumpOpenAddressesAndFilesAndShowVideosAndMaps() throws Exception {
		File resource = new File(ReaderTestSupport.bookFolder("links"), "Resource");
		resource.mkdirs();
		java.nio.file.Files.write(new File(resource, "guide.dat").toPath(), "%PDF-1.4".getBytes());
		ImageSection section = open("links", 3, object("HyperLinkObject", "jump", 10, 10, 50, 30, "JumpToProcedureSliceIndex=\"2\"")
				+ object("HyperLinkObject", "web", 70, 10, 50, 30, "InteractiveType=\"PathUrl\" PathUrl=\"https://example.com/\"")
				+ object("HyperLinkObject", "file", 130, 10, 50, 30, "InteractiveType=\"PathFileName\" PathFileName=\"guide.pdf\"")
				+ object("HyperLinkObject", "video", 10, 60, 120, 70, "InteractiveType=\"PathUrl\" TypeOfHyperlink=\"youtube\""
						+ " PathUrl=\"https://www.youtube.com/watch?v=abcdefghijk\"")
				+ object("HyperLinkObject", "map", 140, 60, 120, 70, "InteractiveType=\"PathUrl\" TypeOfHyperlink=\"googlemap\""
						+ " PathUrl=\"https://www.google.com/maps/@25.03,121.56,15z\""));

		tap(byId(section, HyperLinkObject.class, "web"));
		assertEquals("https://example.com/", started().getDataString());
		tap(byId(section, HyperLinkObject.class, "file"));
		Intent file = started();
		assertEquals("application/pdf", file.getType());
		assertTrue(file.getDataString().startsWith("content://jalsanor.hamastars.provider/"));

		HyperLinkObject video = byId(section, HyperLinkObject.class, "video");
		assertEquals(View.VISIBLE, video.getYoutubePlayerThumbnail().getVisibility());
		assertEquals(View.VISIBLE, video.getPlayingButton().getVisibility());
		tap(video);
		assertEquals("https://www.youtube.com/watch?v=abcdefghijk", started().getDataString());

		WebView map = byId(section, HyperLinkObject.class, "map").getWebView();
		assertEquals("file:///android_asset/webPage/googleMap.html", shadowOf(map).getLastLoadedUrl());
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
		assertEquals("javascript:(initialize(25.03,121.56))", shadowOf(map).getLastLoadedUrl());

		tap(byId(section, HyperLinkObject.class, "jump"));
		waitFor("the linked page", () -> Main.controller.CurrentSlice == 2 && page(2) != null);
	}

	@Test
	public void textPopupsOpenAndCloseDocumentsOpenAndIntroductionsShow() throws Exception {
		File book = ReaderTestSupport.bookFolder("popups");
		new File(book, "Resource").mkdirs();
		java.nio.file.Files.write(new File(book, "Resource/guide.dat").toPath(), "%PDF-1.4".getBytes());
		// The reader's own note of the first page: an attached document.
		File notes = new File(book, "userCreateObject/n1");
		notes.mkdirs();
		java.nio.file.Files.write(new File(book, "userCreateObject/currentNote").toPath(), "n1".getBytes());
		java.nio.file.Files.write(new File(notes, "userCreateObjectDictionary.xml").toPath(), ("<ProcedureSliceList><ProcedureSlice page=\"0\">"
				+ "<UserCreateObjectList><UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.PhotoObjectFormatter\" Identifier=\"note\""
				+ " LayerIndex=\"1000\" XFileName=\"guide.pdf\" BoundaryPoint.Bounds.Location.X=\"200\" BoundaryPoint.Bounds.Location.Y=\"300\""
				+ " InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\"/></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>").getBytes());
		Intent pdfViewer = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(pdfViewer, new android.content.pm.ResolveInfo());
		ImageSection section = open("popups", 1, object("TextPopupObject", "popup", 10, 10, 40, 40,
				"Title=\"Words\" ContentWithoutCss=\"&lt;p&gt;A word&lt;/p&gt;\" X=\"20\" Y=\"60\" W=\"200\" H=\"150\"")
				+ object("IntroductionObject", "intro", 60, 10, 40, 40, "Title=\"About\" Content=\"&lt;p&gt;The page&lt;/p&gt;\"")
				+ object("AdditionalFileObject", "attached", 110, 10, 40, 40, "PathFileName=\"guide.pdf\""));

		TextPopupObject popup = byId(section, TextPopupObject.class, "popup");
		tap(popup);
		View window = section.getChildAt(section.getChildCount() - 1);
		assertTrue(window.toString(), AppTestSupport.find(window, WebView.class) != null);
		ShadowLooper.idleMainLooper();
		assertEquals(200 * section.getWidth() / 300, window.getWidth(), 2);
		tap(popup);
		assertNull(window.getParent());

		tap(byId(section, jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionObject.class, "intro"));
		assertNotNull(AppTestSupport.find(section, jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionViewVer3.class));

		tap(byId(section, AdditionalFileObject.class, "attached"));
		assertEquals("application/pdf", started().getType());
		tap(AppTestSupport.find(section, ExternalFileObject.class));
		assertEquals("application/pdf", started().getType());
	}

	@Test
	public void picturesAnimationsAndMediaPlayAsTheBookSetsThem() throws Exception {
		Config.SenserEnable = true;
		Config.useMicroPhone = true;
		shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The microphone hears silence, or the steady loud sound of blowing into it.
		java.util.concurrent.atomic.AtomicBoolean blowing = new java.util.concurrent.atomic.AtomicBoolean();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					audio[offset + i] = (short) (blowing.get() ? (i % 2 == 0 ? 20000 : -20000) : 0);
				return size;
			}
		});
		File book = ReaderTestSupport.bookFolder("animations");
		new File(book, "Resource").mkdirs();
		java.nio.file.Files.write(new File(book, "Resource/clip.dat").toPath(), new byte[64]);
		TestBooks.picture(new File(book, "Resource/frame.dat"), android.graphics.Color.GREEN);
		String frames = "<XFileNameList><Item XFileName=\"Page1.png\"/><Item XFileName=\"frame.png\"/></XFileNameList>";
		TestBooks.makeBook(book, "animations", 2, "<WhiteboardObjectList>"
				+ object("PictureObject", "first", 10, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("PictureObject", "second", 70, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("PictureObject", "grouped", 130, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("AnimationGroupPlayerObject", "player", 190, 10, 50, 50, "GroupIdentifier=\"tap\"")
				+ object("AnimationPictureObject", "shaken", 10, 70, 50, 50, "PlayMode=\"Shake\" AutoplayInterval=\"50\"").replace("/>", ">" + frames + "</WhiteboardObject>")
				+ object("SequenseAnimationPictureObject", "blown", 70, 70, 50, 50, "PlayMode=\"Blow\" AutoplayInterval=\"50\"").replace("/>", ">" + frames + "</WhiteboardObject>")
				+ object("VideoObject", "video", 10, 200, 200, 120, "VideoFileName=\"clip.mp4\" AutoPlay=\"1\"")
				+ "</WhiteboardObjectList><AnimationGroup>"
				+ "<AnimationSet Identifier=\"a\" StartType=\"Auto\" Sequence=\"0\"><AnimationList WhiteboardObjectIdentifier=\"first\" AnimationType=\"FadeOut\" Duration=\"0.2\"/></AnimationSet>"
				+ "<AnimationSet Identifier=\"b\" StartType=\"Auto\" Sequence=\"1\"><AnimationList WhiteboardObjectIdentifier=\"second\" AnimationType=\"Rotate\" Angle=\"90\" Duration=\"0.2\"/></AnimationSet>"
				+ "<AnimationSet Identifier=\"g\" StartType=\"Group\" GroupIdentifier=\"tap\"><AnimationList WhiteboardObjectIdentifier=\"grouped\" AnimationType=\"Scale\" Scale=\"2\" Duration=\"0.2\"/></AnimationSet>"
				+ "</AnimationGroup>");
		// The second page is a video page.
		File index = new File(book, "index.dat");
		java.nio.file.Files.write(index.toPath(), new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8").replace(
				"ImageSectionObjectFormatter\" ImageFileName=\"Page2.png\"", "VideoSectionObjectFormatter\" VideoFileName=\"clip.mp4\" AutoPlay=\"1\"")
				.getBytes("UTF-8"));
		ReaderTestSupport.open(app, book);
		ImageSection section = page(0);

		VideoView video = AppTestSupport.find(byId(section, VideoObjectV2.class, "video"), VideoView.class);
		prepared(video);
		waitFor("the video to play by itself", () -> video.isPlaying());
		PictureObject second = byId(section, PictureObject.class, "second");
		assertNotNull(second.pictureImage.getDrawable());
		waitFor("the first animation", () -> byId(section, PictureObject.class, "first").getVisibility() == View.INVISIBLE);
		waitFor("the animation in sequence after it", () -> second.getRotation() == 90f);
		PictureObject grouped = byId(section, PictureObject.class, "grouped");
		assertEquals(1f, grouped.getScaleX(), 0f);
		tap(byId(section, jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject.class, "player"));
		waitFor("the group's animation", () -> grouped.getScaleX() == 2f);

		ImageView shaken = AppTestSupport.find(byId(section, AnimationPictureObject.class, "shaken"), ImageView.class);
		android.graphics.drawable.Drawable still = shaken.getDrawable();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 0f, 9.8f }).build());
		waitFor("the shaken picture to move", () -> shaken.getDrawable() != still);
		ImageView blown = AppTestSupport.find(byId(section, SequenseAnimationPictureObject.class, "blown"), ImageView.class);
		android.graphics.drawable.Drawable unblown = blown.getDrawable();
		blowing.set(true);
		waitFor("the blown picture to move", () -> blown.getDrawable() != unblown);

		Main.controller.buttonController.nextPageButton.performClick();
		waitFor("the video page", () -> Main.controller.getIndexProcedureSlice(1).isLoaded
				&& Main.controller.getIndexProcedureSlice(1).motherboard.section instanceof VideoSection);
		VideoSection videoPage = (VideoSection) Main.controller.getIndexProcedureSlice(1).motherboard.section;
		waitFor("the video page to play", () -> videoPage.videoView.isPlaying());
		assertTrue(!video.isPlaying());
		tap((View) videoPage.getParent());
		ShadowLooper.idleMainLooper();
		assertTrue(!videoPage.videoView.isPlaying());
	}
}
