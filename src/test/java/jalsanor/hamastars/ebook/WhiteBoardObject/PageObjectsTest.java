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
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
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
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
	}

	@After
	public void tearDown() {
		ReaderTestSupport.close();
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
}
