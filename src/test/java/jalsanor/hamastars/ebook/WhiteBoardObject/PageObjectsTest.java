/*
 * Builds small books whose index lists whiteboard objects, opens them in the reader and acts on
 * the objects as a reader would, then checks views, started intents, saved XML and recycled
 * bitmaps. object and animated write the XML for one object, book prepares the Resource folder
 * with a green picture and extra files, and open writes the index and returns page 0's section.
 * byId finds an object among a page's direct children by identifier, and started flushes the main
 * looper and takes the next started activity. sensors and move fake an accelerometer and a
 * microphone. setUp and tearDown reset the static state that FileProvider and these fakes leave
 * behind.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.ReaderTestSupport.page;
import static jalsanor.hamastars.ebook.ReaderTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoard.Section.VideoSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionViewVer3;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;

/** The objects a book's page carries, built from its index and used as a reader does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageObjectsTest extends ReaderTestSupport.LoggedIn {

	/**
	 * Two frame names, so an animated object has two different pictures to step between.
	 */
	private static final String FRAMES = "<XFileNameList><Item XFileName=\"Page1.png\"/><Item XFileName=\"frame.png\"/></XFileNameList>";

	@Before
	public void setUp() throws Exception {
		// Each test is a new app with new storage folders; FileProvider keeps the folders it first
		// saw for the life of the process.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void tearDown() {
		ReaderTestSupport.close();
		// sensors sets these static flags and the audio source, and they outlive the test, so they
		// are cleared here even when a test fails.
		Config.SenserEnable = false;
		Config.useMicroPhone = false;
		ShadowAudioRecord.clearSource();
	}

	/** A whiteboard object of the index at x,y (w x h) of the 300 x 400 page, on layer 1, with its own attributes. */
	static String object(String type, String id, int x, int y, int w, int h, String attributes) {
		// Sizes are given against a 300 x 400 target, so the reader scales them to the page.
		// LayerIndex is always 1 and is the only attribute whose value is exactly "1", which lets
		// a caller change the layer with replace.
		return "<WhiteboardObject FormatterType=\"Wellero.AddIns.Whiteboard." + type + "Formatter\" Identifier=\"" + id
				+ "\" LayerIndex=\"1\" BoundaryPoint.Bounds.Location.X=\"" + x + "\" BoundaryPoint.Bounds.Location.Y=\"" + y
				+ "\" BoundaryPoint.Bounds.Size.Width=\"" + w + "\" BoundaryPoint.Bounds.Size.Height=\"" + h
				+ "\" InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\" " + attributes + "/>";
	}

	/** As object, showing the page's first picture and frame.png one after the other. */
	static String animated(String type, String id, int x, int y, String attributes) {
		// When the attributes hold no "/>", the self-closing end is the only one in object's
		// output, so this turns the element into one that encloses FRAMES.
		return object(type, id, x, y, 50, 50, attributes).replace("/>", ">" + FRAMES + "</WhiteboardObject>");
	}

	/** A book folder whose resources hold frame.png (a green picture) and these files. */
	private static File book(String name, String... files) throws Exception {
		File resource = new File(ReaderTestSupport.bookFolder(name), "Resource");
		// mkdirs also creates the book folder itself.
		resource.mkdirs();
		TestBooks.picture(new File(resource, "frame.dat"), Color.GREEN);
		// Each named file gets a short PDF header as its only content.
		for (String file : files)
			Files.write(new File(resource, file).toPath(), "%PDF-1.4".getBytes());
		// The caller gets the book folder, the parent of Resource.
		return resource.getParentFile();
	}

	/** Opens the book with these whiteboard objects on each page and returns its first page. */
	private ImageSection open(File book, int pages, String objects) throws Exception {
		// The same object list is written for every page of the book.
		TestBooks.makeBook(book, book.getName(), pages, "<WhiteboardObjectList>" + objects + "</WhiteboardObjectList>");
		ReaderTestSupport.open(app, book);
		// The objects are added to page 0's section.
		return page(0);
	}

	private static <T extends View> T byId(ViewGroup page, Class<T> type, String id) {
		// Only direct children are searched, and the first match wins; null means no such object
		// was added, which the missing-picture test relies on.
		for (int i = 0; i < page.getChildCount(); i++) {
			View child = page.getChildAt(i);
			if (type.isInstance(child) && id.equals(((WhiteBoardObjectBase) child).getIdentifier()))
				return type.cast(child);
		}
		return null;
	}

	/** The number the saved XML gives this attribute. */
	private static double saved(String xml, String attribute) {
		// The leading space keeps the match from landing inside a longer attribute name that ends
		// with this one; the first occurrence is taken.
		Matcher value = Pattern.compile(" " + Pattern.quote(attribute) + "=\"([-0-9.]+)\"").matcher(xml);
		// A missing attribute fails the test with its name as the message.
		assertTrue(attribute, value.find());
		return Double.parseDouble(value.group(1));
	}

	private Intent started() {
		// Runs the work a tap posted to the main thread, so an activity it starts is recorded
		// before it is read; null comes back when none was started.
		ShadowLooper.idleMainLooper();
		return shadowOf(Main.main).getNextStartedActivity();
	}

	/** The device has an accelerometer and a microphone that hears a loud sound while loud says so. */
	private Sensor sensors(BooleanSupplier loud) {
		// Both features are switched on in Config, and the microphone permission is granted,
		// before the book opens.
		Config.SenserEnable = true;
		Config.useMicroPhone = true;
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				// The flag is read for every buffer, so a test can start or stop the sound between
				// reads.
				boolean sound = loud.getAsBoolean();
				for (int i = 0; i < size; i++)
					audio[offset + i] = (short) (sound ? (i % 2 == 0 ? 20000 : -20000) : 0);
				// Returning size means each read fills the whole request.
				return size;
			}
		});
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is registered with the shadow manager so the reader can find it and listen to
		// it.
		shadowOf(sensorManager()).addSensor(accelerometer);
		return accelerometer;
	}

	private SensorManager sensorManager() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	private void move(Sensor accelerometer, float x) {
		// x on the x axis plus 9.8 on z, the pull of gravity on a device lying flat.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0f, 9.8f }).build());
	}

	@Test
	public void bookLinksJumpOpenAddressesAndFilesAndShowVideosAndMaps() throws Exception {
		// Three pages give the jump link a page index 2 to reach; InteractiveType and
		// TypeOfHyperlink choose each link's kind.
		ImageSection section = open(book("links", "guide.dat"), 3, object("HyperLinkObject", "jump", 10, 10, 50, 30, "JumpToProcedureSliceIndex=\"2\"")
				+ object("HyperLinkObject", "web", 70, 10, 50, 30, "InteractiveType=\"PathUrl\" PathUrl=\"https://example.com/\"")
				+ object("HyperLinkObject", "file", 130, 10, 50, 30, "InteractiveType=\"PathFileName\" PathFileName=\"guide.pdf\"")
				+ object("HyperLinkObject", "video", 10, 60, 120, 70, "InteractiveType=\"PathUrl\" TypeOfHyperlink=\"youtube\""
						+ " PathUrl=\"https://www.youtube.com/watch?v=abcdefghijk\"")
				+ object("HyperLinkObject", "map", 140, 60, 120, 70, "InteractiveType=\"PathUrl\" TypeOfHyperlink=\"googlemap\""
						+ " PathUrl=\"https://www.google.com/maps/@25.03,121.56,15z\""));

		tap(byId(section, HyperLinkObject.class, "web"));
		assertEquals("https://example.com/", started().getDataString());
		// A file link opens through the app's content provider, with its type taken from the .pdf
		// name.
		tap(byId(section, HyperLinkObject.class, "file"));
		Intent file = started();
		assertEquals("application/pdf", file.getType());
		assertTrue(file.getDataString().startsWith("content://jalsanor.hamastars.provider/"));

		HyperLinkObject video = byId(section, HyperLinkObject.class, "video");
		// A video link shows a thumbnail and a play button on the page, and a tap opens its
		// address instead of playing in place.
		assertEquals(View.VISIBLE, video.getYoutubePlayerThumbnail().getVisibility());
		assertEquals(View.VISIBLE, video.getPlayingButton().getVisibility());
		tap(video);
		assertEquals("https://www.youtube.com/watch?v=abcdefghijk", started().getDataString());

		// The map page tells the web view when it has loaded; the link then shows its place.
		WebView map = byId(section, HyperLinkObject.class, "map").getWebView();
		assertEquals("file:///android_asset/webPage/googleMap.html", shadowOf(map).getLastLoadedUrl());
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
		// The latitude and longitude after @ in the address go to initialize: 25.03,121.56,15z
		// gives initialize(25.03,121.56), without the zoom part.
		assertEquals("javascript:(initialize(25.03,121.56))", shadowOf(map).getLastLoadedUrl());

		tap(byId(section, HyperLinkObject.class, "jump"));
		// The jump is awaited until page 2 is current and its section exists.
		waitFor("the linked page", () -> Main.controller.CurrentSlice == 2 && page(2) != null);
	}

	/** In the book editor a link area dragged a little past the page's left edge is put back inside and saved at its own size. */
	@Test
	public void aLinkAreaDraggedPastThePageEdgeInTheEditorIsSavedAtItsSize() throws Exception {
		File book = book("editing");
		// The marker file named by Config.isEditBook in the book folder opens the book in the
		// editor.
		new File(book, Config.isEditBook).createNewFile();
		ReaderTestSupport.addButtons("22");
		ImageSection section = open(book, 1, object("HyperLinkObject", "area", 20, 100, 120, 80, "JumpToProcedureSliceIndex=\"0\""));
		HyperLinkObject area = byId(section, HyperLinkObject.class, "area");
		long now = SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// The drag is one fifth of the section's width to the left; in page units that is 300 / 5
		// = 60, which would take the area's x from 20 to -40.
		area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50 - section.getWidth() / 5f, 50, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50 - section.getWidth() / 5f, 50, 0));

		// Saving asks for confirmation in saveView2, given by the button with that label.
		Main.controller.buttonController.saveButton.performClick();
		ReaderTestSupport.button(Main.controller.saveView2, "確定").performClick();
		String index = new String(Files.readAllBytes(new File(book, "index.dat").toPath()), StandardCharsets.UTF_8);
		// The link is the only whiteboard object, so its XML starts at the first such element.
		String link = index.substring(index.indexOf("<WhiteboardObject "));
		// x is saved as 0, the page's left edge.
		assertEquals(0, saved(link, "BoundaryPoint.Bounds.Location.X"), 0);
		// Size is checked as a fraction of the saved target size, since that target need not be
		// 300 x 400: 120 / 300 = 0.4 wide and 80 / 400 = 0.2 high, within 0.01.
		assertEquals(link, 120 / 300.0, saved(link, "BoundaryPoint.Bounds.Size.Width") / saved(link, "InitialTargetSize.Width"), 0.01);
		assertEquals(link, 80 / 400.0, saved(link, "BoundaryPoint.Bounds.Size.Height") / saved(link, "InitialTargetSize.Height"), 0.01);
	}

	@Test
	public void textPopupsOpenAndCloseDocumentsOpenAndIntroductionsShow() throws Exception {
		File book = book("popups", "guide.dat");
		// The reader's own note of the first page: an attached document.
		File notes = new File(book, "userCreateObject/n1");
		notes.mkdirs();
		Files.write(new File(book, "userCreateObject/currentNote").toPath(), "n1".getBytes());
		Files.write(new File(notes, "userCreateObjectDictionary.xml").toPath(), ("<ProcedureSliceList><ProcedureSlice page=\"0\">"
				+ "<UserCreateObjectList><UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.PhotoObjectFormatter\" Identifier=\"note\""
				+ " LayerIndex=\"1000\" XFileName=\"guide.pdf\" BoundaryPoint.Bounds.Location.X=\"200\" BoundaryPoint.Bounds.Location.Y=\"300\""
				+ " InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\"/></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>").getBytes());
		// The device has an app for PDF files.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), new ResolveInfo());
		// The popup's window is placed by X, Y, W and H in page units, and its content comes as
		// escaped HTML inside the attribute.
		ImageSection section = open(book, 1, object("TextPopupObject", "popup", 10, 10, 40, 40,
				"Title=\"Words\" ContentWithoutCss=\"&lt;p&gt;A word&lt;/p&gt;\" X=\"20\" Y=\"60\" W=\"200\" H=\"150\"")
				+ object("IntroductionObject", "intro", 60, 10, 40, 40, "Title=\"About\" Content=\"&lt;p&gt;The page&lt;/p&gt;\"")
				+ object("AdditionalFileObject", "attached", 110, 10, 40, 40, "PathFileName=\"guide.pdf\""));

		TextPopupObject popup = byId(section, TextPopupObject.class, "popup");
		tap(popup);
		// The opened window is added as the section's last child.
		View window = section.getChildAt(section.getChildCount() - 1);
		assertNotNull(find(window, WebView.class));
		ShadowLooper.idleMainLooper();
		// After layout the window is 200 of the page's 300 units wide, scaled to the section,
		// within 2 px.
		assertEquals(200 * section.getWidth() / 300, window.getWidth(), 2);
		tap(popup);
		// A second tap on the popup takes the window off the page.
		assertNull(window.getParent());

		tap(byId(section, IntroductionObject.class, "intro"));
		assertNotNull(find(section, IntroductionViewVer3.class));

		// The attached file and the reader's note both open guide.pdf; the note shows on the page
		// as an ExternalFileObject.
		tap(byId(section, AdditionalFileObject.class, "attached"));
		assertEquals("application/pdf", started().getType());
		tap(find(section, ExternalFileObject.class));
		assertEquals("application/pdf", started().getType());
	}

	@Test
	public void picturesAnimationsAndMediaPlayAsTheBookSetsThem() throws Exception {
		AtomicBoolean blowing = new AtomicBoolean();
		// The microphone is loud only while blowing is set.
		Sensor accelerometer = sensors(blowing::get);
		File book = book("animations", "clip.dat");
		// Set a plays by itself first and b follows it by Sequence; set g waits for the player
		// object that names group tap.
		TestBooks.makeBook(book, "animations", 3, "<WhiteboardObjectList>"
				+ object("PictureObject", "first", 10, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("PictureObject", "second", 70, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("PictureObject", "grouped", 130, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("AnimationGroupPlayerObject", "player", 190, 10, 50, 50, "GroupIdentifier=\"tap\"")
				+ animated("AnimationPictureObject", "shaken", 10, 70, "PlayMode=\"Shake\" AutoplayInterval=\"50\"")
				+ animated("SequenseAnimationPictureObject", "blown", 70, 70, "PlayMode=\"Blow\" AutoplayInterval=\"50\"")
				+ object("VideoObject", "video", 10, 200, 200, 120, "VideoFileName=\"clip.mp4\" AutoPlay=\"1\"")
				+ "</WhiteboardObjectList><AnimationGroup>"
				+ "<AnimationSet Identifier=\"a\" StartType=\"Auto\" Sequence=\"0\"><AnimationList WhiteboardObjectIdentifier=\"first\" AnimationType=\"FadeOut\" Duration=\"0.2\"/></AnimationSet>"
				+ "<AnimationSet Identifier=\"b\" StartType=\"Auto\" Sequence=\"1\"><AnimationList WhiteboardObjectIdentifier=\"second\" AnimationType=\"Rotate\" Angle=\"90\" Duration=\"0.2\"/></AnimationSet>"
				+ "<AnimationSet Identifier=\"g\" StartType=\"Group\" GroupIdentifier=\"tap\"><AnimationList WhiteboardObjectIdentifier=\"grouped\" AnimationType=\"Scale\" Scale=\"2\" Duration=\"0.2\"/></AnimationSet>"
				+ "</AnimationGroup>");
		// The second page is a video page.
		File index = new File(book, "index.dat");
		// Swapping the formatter of Page2's section makes page index 1 a video page that plays
		// clip.mp4 by itself.
		Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).replace(
				"ImageSectionObjectFormatter\" ImageFileName=\"Page2.png\"", "VideoSectionObjectFormatter\" VideoFileName=\"clip.mp4\" AutoPlay=\"1\"")
				.getBytes(StandardCharsets.UTF_8));
		// The index was edited, so the book is opened directly instead of through open, which
		// would write it again.
		ReaderTestSupport.open(app, book);
		ImageSection section = page(0);

		// The player tells when it has read the video it was given.
		VideoView video = find(byId(section, VideoObjectV2.class, "video"), VideoView.class);
		waitFor("the video file", () -> shadowOf(video).getVideoURIString() != null);
		// The test calls the prepared listener itself so that autoplay has a prepared video to
		// start.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		waitFor("the video to play by itself", video::isPlaying);

		PictureObject second = byId(section, PictureObject.class, "second");
		assertNotNull(second.pictureImage.getDrawable());
		// FadeOut leaves the first picture invisible, and b's rotation reaches 90 degrees after
		// it.
		waitFor("the first animation", () -> byId(section, PictureObject.class, "first").getVisibility() == View.INVISIBLE);
		waitFor("the animation in sequence after it", () -> second.getRotation() == 90f);
		PictureObject grouped = byId(section, PictureObject.class, "grouped");
		// The grouped picture stays at scale 1 until the player is tapped, then reaches 2.
		assertEquals(1f, grouped.getScaleX(), 0f);
		tap(byId(section, AnimationGroupPlayerObject.class, "player"));
		waitFor("the group's animation", () -> grouped.getScaleX() == 2f);

		ImageView shaken = find(byId(section, AnimationPictureObject.class, "shaken"), ImageView.class);
		Drawable still = shaken.getDrawable();
		// 30 on the x axis counts as a shake, and a new drawable shows that the animation stepped
		// to its other frame.
		move(accelerometer, 30f);
		waitFor("the shaken picture to move", () -> shaken.getDrawable() != still);
		ImageView blown = find(byId(section, SequenseAnimationPictureObject.class, "blown"), ImageView.class);
		Drawable unblown = blown.getDrawable();
		// From now on loud buffers count as blowing.
		blowing.set(true);
		waitFor("the blown picture to move", () -> blown.getDrawable() != unblown);

		Main.controller.buttonController.nextPageButton.performClick();
		waitFor("the video page", () -> Main.controller.getIndexProcedureSlice(1).isLoaded
				&& Main.controller.getIndexProcedureSlice(1).motherboard.section instanceof VideoSection);
		VideoSection videoPage = (VideoSection) Main.controller.getIndexProcedureSlice(1).motherboard.section;
		waitFor("the video page to play", videoPage.videoView::isPlaying);
		// Leaving page 0 stops its video object.
		assertFalse(video.isPlaying());
		// A tap on the video page's container pauses its video.
		tap((View) videoPage.getParent());
		ShadowLooper.idleMainLooper();
		assertFalse(videoPage.videoView.isPlaying());

		// Past the video page to the next page and back again.
		Main.controller.buttonController.nextPageButton.performClick();
		// Page 2 is reached past the video page, then page 0 through it; each page's picture,
		// coloured by TestBooks.colour from its page number, is checked at one pixel.
		ReaderTestSupport.turnTo(2);
		assertEquals(TestBooks.colour(3), page(2).getImage().getPixel(5, 5));
		Main.controller.buttonController.prevPageButton.performClick();
		waitFor("the video page again", () -> Main.controller.CurrentSlice == 1 && !Main.controller.pageTurnEffrect.isFliping());
		Main.controller.buttonController.prevPageButton.performClick();
		ReaderTestSupport.turnTo(0);
		assertEquals(TestBooks.colour(1), page(0).getImage().getPixel(5, 5));
	}

	@Test
	public void objectsRescaleKeepTheirLayersAndAreReleasedWhenThePageIsLeft() throws Exception {
		// Only LayerIndex holds exactly "1", so the replaces put top on layer 3 and middle on
		// layer 2, above bottom on layer 1; child order in the section must follow the layers.
		ImageSection section = open(book("layers"), 4, object("RectangleObject", "top", 20, 20, 100, 100, "Brush=\"-16776961\"").replace("\"1\"", "\"3\"")
				+ object("PictureObject", "bottom", 0, 0, 150, 150, "XFileName=\"frame.png\"")
				+ object("TextObject", "middle", 40, 40, 100, 40, "Text=\"Words\"").replace("\"1\"", "\"2\"")
				+ animated("AnimationPictureObject", "moving", 150, 200, "")
				+ object("HyperLinkObject", "last", 250, 350, 40, 40, "JumpToProcedureSliceIndex=\"3\""));
		PictureObject bottom = byId(section, PictureObject.class, "bottom");
		RectangleObject top = byId(section, RectangleObject.class, "top");
		TextObject middle = byId(section, TextObject.class, "middle");
		assertTrue(section.indexOfChild(bottom) < section.indexOfChild(middle) && section.indexOfChild(middle) < section.indexOfChild(top));
		// top is 100 of 300 units wide, a third of the section within 2 px.
		assertEquals(section.getWidth() / 3, top.getWidth(), 2);
		int width = section.getWidth();

		// A pinch on the scroll view enlarges the page; the objects must scale with it and keep
		// their order.
		ReaderTestSupport.pinch(Main.ScrollView, 280, 400);
		ShadowLooper.idleMainLooper();
		assertTrue(section.getWidth() > width * 1.2);
		assertEquals(section.getWidth() / 3, top.getWidth(), 2);
		// bottom is 150 of 300 units, half the section.
		assertEquals(section.getWidth() / 2, bottom.getWidth(), 2);
		assertTrue(section.indexOfChild(bottom) < section.indexOfChild(middle) && section.indexOfChild(middle) < section.indexOfChild(top));

		// The bitmaps are taken before leaving so they can be checked after the page is released.
		Bitmap frame = ((BitmapDrawable) find(byId(section, AnimationPictureObject.class, "moving"), ImageView.class).getDrawable()).getBitmap();
		Bitmap picture = ((BitmapDrawable) bottom.pictureImage.getDrawable()).getBitmap();
		// The link jumps to page 3 of four; after it page 0 must be unloaded, its section detached
		// and both bitmaps recycled.
		tap(byId(section, HyperLinkObject.class, "last"));
		waitFor("the last page", () -> Main.controller.CurrentSlice == 3 && page(3) != null);
		assertFalse(Main.controller.getIndexProcedureSlice(0).isLoaded);
		assertNull(section.getParent());
		assertTrue(frame.isRecycled() && picture.isRecycled());
	}

	@Test
	public void missingPicturesAreLeftOffAndMissingFilesOpenNothing() throws Exception {
		ImageSection section = open(book("missing"), 1, object("PictureObject", "lost", 10, 10, 50, 50, "XFileName=\"lost.png\"")
				+ object("PictureObject", "found", 70, 10, 50, 50, "XFileName=\"frame.png\"")
				+ object("AdditionalFileObject", "attached", 10, 70, 40, 40, "PathFileName=\"lost.pdf\"")
				+ object("HyperLinkObject", "file", 70, 70, 40, 40, "InteractiveType=\"PathFileName\" PathFileName=\"lost.doc\""));

		// A picture whose file is absent is not added to the page, while its neighbour is.
		assertNull(byId(section, PictureObject.class, "lost"));
		assertNotNull(byId(section, PictureObject.class, "found"));
		tap(byId(section, AdditionalFileObject.class, "attached"));
		tap(byId(section, HyperLinkObject.class, "file"));
		// Neither missing file starts an activity, and the file link does not change the page.
		assertNull(started());
		assertEquals(0, Main.controller.CurrentSlice);
	}

	@Test
	public void aGentleMoveOrAShortSoundStartsNoShakeOrBlowAnimation() throws Exception {
		// One loud buffer (a click or a word) among silence.
		AtomicInteger reads = new AtomicInteger();
		// Only the third audio read is loud.
		Sensor accelerometer = sensors(() -> reads.incrementAndGet() == 3);
		ImageSection section = open(book("still"), 1, animated("AnimationPictureObject", "shaken", 10, 10, "PlayMode=\"Shake\"")
				+ animated("SequenseAnimationPictureObject", "blown", 70, 10, "PlayMode=\"Blow\""));
		ImageView shaken = find(byId(section, AnimationPictureObject.class, "shaken"), ImageView.class);
		ImageView blown = find(byId(section, SequenseAnimationPictureObject.class, "blown"), ImageView.class);
		Drawable still = shaken.getDrawable(), unblown = blown.getDrawable();

		// 3 is a tenth of the 30 that the other test uses as a shake.
		move(accelerometer, 3f);
		// More than ten reads means the loud buffer has been heard and followed by silence.
		waitFor("the microphone to hear the sound", () -> reads.get() > 10);
		// A second of main-looper time lets any animation that started advance before the frames
		// are compared.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Both pictures still show their first drawable.
		assertTrue(shaken.getDrawable() == still && blown.getDrawable() == unblown);
	}
}
