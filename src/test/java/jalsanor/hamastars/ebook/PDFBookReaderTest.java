/*
 * Opens a book that has a PDF under its pages, going through the same operation the bookcase uses,
 * and checks both the rendered PDF and the full-text search. openBook builds the book folder and
 * links a two-page red and green PDF from index.dat. It then writes textlocation.dat with one
 * position for each character and starts the reader from the intent the app fires. The NATIVE
 * graphics mode lets pdfColour read real pixels. tearDown destroys any reader still open and stops
 * the server.
 */
package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.SearchEngineView;
import jalsanor.hamastars.ebook.view.TextImageButton;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;

/** A book made from a PDF, in the reader: the PDF under its pages and the search of its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFBookReaderTest {

	private AppServer server;
	private Main reader;
	/**
	 * This controller is kept so tearDown can close the reader if a test leaves it open.
	 */
	private ActivityController<Main> opened;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.grantPermissions();
	}

	@After
	public void tearDown() {
		// The reader is closed as the system closes it, so that no later test finds it open.
		if (opened != null && !opened.get().isDestroyed())
			opened.pause().stop().destroy();
		server.stop();
	}

	/**
	 * Starts the app and opens, as the bookcase opens a tapped book, a two-page book whose index
	 * names a PDF under its pages and whose textlocation.dat holds the text of each page.
	 */
	private void openBook(String... pageTexts) throws Exception {
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The app must reach its login screen before a book is opened from it.
		waitFor("the login screen", () -> find(app.getWindow().getDecorView(), LoginView.class) != null);
		File book = new File(Config.SDCardRoot, Config.RootDirectoryPath + File.separator + "Atlas");
		TestBooks.makeBook(book, "Atlas", 2);
		File index = new File(book, "index.dat");
		String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
		// The PdfDictionary element is inserted just before the page list and names the PDF file.
		write(index, xml.replace("<ProcedureSliceList>", "<PdfDictionary File=\"Atlas.pdf\"/>\n<ProcedureSliceList>"));
		// The PDF goes into the resource folder under a .dat name. Its first page is red and its
		// second is green, as the tests expect.
		TestPDFs.pdf(new File(book, Config.ResourceDirectoryPath + File.separator + "Atlas.dat"), Color.RED, Color.GREEN);
		StringBuilder text = new StringBuilder("<TextLocation><ProcedureSliceList>");
		for (String page : pageTexts) {
			// Positions are given against the test book's width and height, which the reader
			// scales to the page on screen.
			text.append("<ProcedureSlice><TextPositionList Width=\"" + TestBooks.WIDTH + "\" Height=\"" + TestBooks.HEIGHT + "\">");
			for (int i = 0; i < page.length(); i++)
				text.append("<TextPosition left=\"" + (10 + 8 * i) + "\" top=\"50\">" + page.charAt(i) + "</TextPosition>");
			text.append("</TextPositionList></ProcedureSlice>");
		}
		write(new File(book, "textlocation.dat"), text.append("</ProcedureSliceList></TextLocation>").toString());
		OpenBookOperation.getSelf().startBook(app, book.getPath());
		// The reader is built from the intent startBook left on the app's shadow, then set up like
		// a real launch.
		opened = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
		reader = opened.get();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The colour the PDF under the current page shows, or 0 while it shows none. */
	private int pdfColour() {
		PDFView pdfView = Utility.getImageSectionFromPage(Main.controller.CurrentSlice).pdfView;
		// The value 0 means the view is not there or not laid out yet. A fully transparent pixel
		// would read the same.
		if (pdfView == null || pdfView.getWidth() == 0)
			return 0;
		Bitmap screen = Utility.getScreenshot(pdfView, null, Bitmap.Config.ARGB_8888);
		// One pixel is sampled, at the middle of the width and 10 down from the top.
		return screen.getPixel(screen.getWidth() / 2, 10);
	}

	@Test
	public void aBookPageShowsItsPageOfThePDFUnderIt() throws Exception {
		openBook("Rivers of Asia", "Mountains and rivers");
		waitFor("the first PDF page", () -> pdfColour() == Color.RED);
		PDFView pdfView = Utility.getImageSectionFromPage(0).pdfView;
		assertEquals(2, pdfView.getPageCount());
		// that page alone, at the page's width
		assertEquals(pdfView.getWidth() * 1.5f, pdfView.getTotalHeight(), 2f);
	}

	@Test
	public void theTextOfThePagesIsSearchedAndAResultPointsAtItsWord() throws Exception {
		openBook("Rivers of Asia", "Mountains and rivers");
		// Buttons are found by their label text, since they have no ids here.
		button(reader.getWindow().getDecorView(), TextImageButton.class, "工具箱").performClick();
		button(reader.getWindow().getDecorView(), TextImageButton.class, "全文檢索").performClick();
		waitFor("the search panel", () -> Main.controller.searchEngine.isShown());
		SearchEngineView search = Main.controller.searchEngine;
		find(search, CustomEditText.class).setText("river");
		button(search, BlackTextButton.class, "搜尋").performClick();
		waitFor("the results", () -> status(search).startsWith("搜尋結果"));
		// "river" matches "Rivers" on page 1 and "rivers" on page 2, so the match ignores case and
		// the count is 2.
		assertEquals("搜尋結果：2", status(search));
		LinearLayout results = (LinearLayout) find(search, ScrollView.class).getChildAt(0);
		assertEquals("第 1 頁：Rivers of Asia", ((TextView) results.getChildAt(0)).getText().toString());
		// Results sit at indices 0 and 2 of the list. The second is cut short before its match and
		// starts with "...".
		assertEquals("第 2 頁：...untains and rivers", ((TextView) results.getChildAt(2)).getText().toString());

		// the result on this page: a hand points at the word
		results.getChildAt(0).performClick();
		waitFor("the hand", () -> find(Utility.getImageSectionFromPage(0), SearchHandObject.class) != null);
		SearchHandObject hand = find(Utility.getImageSectionFromPage(0), SearchHandObject.class);
		// The hand's left margin is the first character's left of 10, scaled from the book's width
		// to the section's width. If the section is twice as wide, it is 20, within 1 pixel.
		assertEquals(10 * Utility.getImageSectionFromPage(0).getWidth() / TestBooks.WIDTH,
				((ViewGroup.MarginLayoutParams) hand.getLayoutParams()).leftMargin, 1);
	}

	/** The search panel's status line. */
	private static String status(SearchEngineView search) {
		// The status line is the second child of the panel's first child.
		return ((TextView) ((ViewGroup) search.getChildAt(0)).getChildAt(1)).getText().toString();
	}

	private static <T extends View> T button(View root, Class<T> type, String text) {
		// A view matches if it is of the type and the TextView that find returns for it has
		// exactly this text. The search is depth first, the first match wins, and null means none.
		if (type.isInstance(root) && find(root, TextView.class) != null && text.equals(find(root, TextView.class).getText().toString()))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = button(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
