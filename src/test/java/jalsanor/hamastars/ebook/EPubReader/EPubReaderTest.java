/*
 * Robolectric tests of the ePub reader that build small ePub zips on disk, open them from the
 * bookcase or through OpenBookOperation, and check page turns, seek-bar jumps, text zoom,
 * reopening at the place left, recovery from a half-finished unpacking, and a broken file closing
 * the reader with a toast. Web views never load pages under Robolectric, so waitReader plays the
 * web engine: it reports onPageFinished once for each new address a page view was given, and keeps
 * the app running until the test's condition holds and the progress circle is gone. The finished
 * map is the state that stops an address from being reported twice; shown reads the file name of
 * the page on screen, which the tests compare with the chapter files makeEPub writes.
 */
package jalsanor.hamastars.ebook.EPubReader;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.BookCaseStart;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EPubReaderTest {

	/**
	 * Started only by openBookCase, so tearDown stops it only when it was set.
	 */
	private AppServer server;
	private FliperBookCase bookCase;
	/** the address each page view was last told it had finished loading */
	private final Map<EPubWebView, String> finished = new HashMap<>();
	/**
	 * Kept so a test can pause, stop and destroy the reader before opening the book again.
	 */
	private ActivityController<EPubReader> readerController;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Logs in, puts the ePub book into the bookcase and opens the bookcase, as a user does. */
	private void openBookCase(String bookName, String... chapters) throws Exception {
		// Order matters: the server first, then the login, then the book file, which must exist
		// before the bookcase is opened so the bookcase lists it.
		server = AppTestSupport.startServer();
		MainActivity main = BookCaseStart.logIn(server);
		makeEPub(new File(BookCaseStart.categoryFolder(), bookName + "/" + bookName + ".epub"), chapters);
		bookCase = BookCaseStart.openBookCase(main);
		waitFor("the bookcase", () -> cover() != null);
	}

	/** A reflowable ePub whose page files hold the given texts. */
	private static void makeEPub(File file, String... chapters) throws Exception {
		file.getParentFile().mkdirs();
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry comes first, as the ePub container format requires.
			put(out, "mimetype", "application/epub+zip");
			put(out, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// Chapter i becomes OEBPS/text/c{i}.xhtml with manifest id c{i}, and the spine lists
			// them in order, so three texts give pages c1, c2 and c3.
			for (int i = 1; i <= chapters.length; i++) {
				put(out, "OEBPS/text/c" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>" + chapters[i - 1] + "</p></body></html>");
				manifest.append("<item id=\"c").append(i).append("\" href=\"text/c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
			}
			put(out, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Story</dc:title></metadata><manifest>" + manifest
					+ "</manifest><spine>" + spine + "</spine></package>");
		}
	}

	private static void put(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		// Each entry is closed before the next one is started.
		out.closeEntry();
	}

	/** The cover the bookcase shows for the book (a picture that opens it). */
	private View cover() {
		// The cover is an ImageView tagged with the book's BookXmlData and able to take clicks;
		// null until the bookcase has built it.
		List<View> pictures = new ArrayList<>();
		collect(bookCase.getWindow().getDecorView(), ImageView.class, pictures);
		for (View picture : pictures)
			if (picture.getTag() instanceof BookXmlData && picture.hasOnClickListeners())
				return picture;
		return null;
	}

	/** Taps the cover and starts the screen it opens. */
	private EPubReader openBook() {
		cover().performClick();
		// Robolectric records the started intent without opening it, so the test builds the reader
		// from that intent itself.
		Intent intent = shadowOf(bookCase).getNextStartedActivity();
		assertEquals(EPubReader.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EPubReader.class, intent).setup().get();
	}

	/**
	 * Runs the app until the condition holds, doing the web engine's part: a page view that was
	 * given a new address reports it loaded.
	 */
	private void waitReader(Activity reader, String what, java.util.function.BooleanSupplier condition) {
		waitFor(what, () -> {
			List<View> views = new ArrayList<>();
			collect(reader.getWindow().getDecorView(), EPubWebView.class, views);
			for (View view : views) {
				String url = shadowOf((EPubWebView) view).getLastLoadedUrl();
				// Only an address not yet reported for this view is passed on, so polling
				// repeatedly does not finish the same page again.
				if (url != null && !url.equals(finished.get(view))) {
					finished.put((EPubWebView) view, url);
					shadowOf((EPubWebView) view).getWebViewClient().onPageFinished((EPubWebView) view, url);
				}
			}
			// The hidden progress circle shows the reader has finished its own loading, not only
			// reached the condition.
			return condition.getAsBoolean() && EPubReader.progressCircleLayout.getVisibility() == View.GONE;
		});
	}

	private static String shown() {
		String url = EPubGlobalValue.firstWebView.currentContent.getUrl();
		// Keeps the part after the last slash, e.g. ".../OEBPS/text/c2.xhtml" gives "c2.xhtml".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart; the tests tap near the right edge to go
		// forward and at x = 10 to go back.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
	}

	/**
	 * Finds a reader-bar button by its visible text; null when none has it.
	 */
	private static TextView barButton(String text) {
		List<View> views = new ArrayList<>();
		collect(EPubReader.readerBar, TextView.class, views);
		for (View view : views)
			if (((TextView) view).getText().toString().equals(text))
				return (TextView) view;
		return null;
	}

	@Test
	public void anEPubOfTheBookcaseOpensTurnsJumpsAndChangesItsTextSize() throws Exception {
		openBookCase("story", "Once", "upon", "a time");
		EPubReader reader = openBook();
		waitReader(reader, "the first page", () -> EPubPageList.totalPage == 3 && "1 / 3".equals(EPubReader.seekBarPageView.getText().toString()));
		assertEquals("c1.xhtml", shown());
		// Opening the book unpacks it into ePubContent under the target directory.
		assertTrue(new File(Config.getTargetDirectoryPath(), "ePubContent/OEBPS/text/c3.xhtml").isFile());

		tap(EPubGlobalValue.firstWebView, EPubGlobalValue.firstWebView.getWidth() - 10);
		waitReader(reader, "the next page", () -> "2 / 3".equals(EPubReader.seekBarPageView.getText().toString()));
		assertEquals("c2.xhtml", shown());

		View seekBar = EPubReader.pageSeekBar;
		// Tapping the seek bar near its right end jumps to the last chapter, whose progress value
		// is 3.
		tap(seekBar, seekBar.getWidth() - 1);
		waitReader(reader, "the last page", () -> "c3.xhtml".equals(shown()) && EPubReader.pageSeekBar.getProgress() == 3);
		assertEquals("3 / 3", EPubReader.seekBarPageView.getText().toString());

		// A+ raises the zoom of both the current and the backward content to 110 and keeps the
		// page shown.
		barButton("A+").performClick();
		waitReader(reader, "the bigger text", () -> EPubReader.ePubBookContent.textSizeChangedMode == EPubReader.TextSizeChangedMode.none);
		assertEquals(110, EPubGlobalValue.firstWebView.currentContent.getSettings().getTextZoom());
		assertEquals(110, EPubGlobalValue.firstWebView.backwardContent.getSettings().getTextZoom());
		assertEquals("c3.xhtml", shown());

		// After going back the page still uses the raised zoom.
		tap(EPubGlobalValue.firstWebView, 10);
		waitReader(reader, "the page before", () -> "c2.xhtml".equals(shown()));
		assertEquals(110, EPubGlobalValue.firstWebView.currentContent.getSettings().getTextZoom());
	}

	/** Opens the book folder as the bookcase's cover does (OpenBookOperation). */
	private EPubReader open(File folder) {
		// A blank activity stands in as the one that starts the reader.
		Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
		OpenBookOperation.getSelf().startBook(starter, folder.getAbsolutePath());
		readerController = Robolectric.buildActivity(EPubReader.class, shadowOf(starter).getNextStartedActivity()).setup();
		return readerController.get();
	}

	@Test
	public void aBookOpensAgainWhereItWasLeftAtItsTextSize() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Books/tale");
		makeEPub(new File(folder, "tale.epub"), "One", "Two");
		EPubReader reader = open(folder);
		// Also waits until the next page is prepared, so the turn that follows has something to
		// show.
		waitReader(reader, "the first page", () -> "c1.xhtml".equals(shown()) && EPubGlobalValue.firstWebView.forwardContentPage == 2);
		tap(EPubGlobalValue.firstWebView, EPubGlobalValue.firstWebView.getWidth() - 10);
		barButton("A-").performClick();
		waitReader(reader, "the smaller text", () -> EPubReader.ePubBookContent.textSizeChangedMode == EPubReader.TextSizeChangedMode.none);
		// Leaving the reader lets it save the page and the smaller text size, which the second
		// opening must restore as c2 at zoom 90.
		reader.onBackPressed();
		readerController.pause().stop().destroy();

		reader = open(folder);
		waitReader(reader, "the page left", () -> "c2.xhtml".equals(shown()));
		assertEquals(90, EPubGlobalValue.firstWebView.currentContent.getSettings().getTextZoom());
		assertEquals("2 / 2", EPubReader.seekBarPageView.getText().toString());
	}

	/** Opens a book whose earlier unpacking stopped midway, and sees its first chapter. */
	@Test
	public void aBookWhoseUnpackingWasCutOffOpensAtItsFirstChapter() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Books/tale");
		File ePub = new File(folder, "tale.epub");
		makeEPub(ePub, "One", "Two");
		// Only container.xml is unpacked into ePubContent, as if an earlier unpacking had stopped
		// there.
		File container = new File(folder, "ePubContent/META-INF/container.xml");
		container.getParentFile().mkdirs();
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ePub)) {
			java.nio.file.Files.copy(zip.getInputStream(zip.getEntry("META-INF/container.xml")), container.toPath());
		}
		EPubReader reader = open(folder);
		waitReader(reader, "the first page", () -> {
			// Checked on every poll, so a toast shown at any point while opening fails the test.
			assertNull(ShadowToast.getTextOfLatestToast());
			return "c1.xhtml".equals(shown());
		});
		assertEquals("1 / 2", EPubReader.seekBarPageView.getText().toString());
	}

	@Test
	public void anEPubThatCannotBeReadClosesTheReaderWithAMessage() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Books/broken");
		folder.mkdirs();
		// A plain-text file named .epub is not a zip, so the reader cannot read it.
		java.nio.file.Files.write(new File(folder, "broken.epub").toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
		EPubReader reader = open(folder);
		waitFor("the reader to close", reader::isFinishing);
		assertEquals("無法開啟書本", ShadowToast.getTextOfLatestToast());
	}
}
