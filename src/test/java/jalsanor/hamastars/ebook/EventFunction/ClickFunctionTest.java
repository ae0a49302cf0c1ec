package jalsanor.hamastars.ebook.EventFunction;

import static jalsanor.hamastars.ebook.ToolBar.ToolBarTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Web.FlashPage;

/** Files attached to a page, Flash content and the reader's messages. */
@RunWith(RobolectricTestRunner.class)
public class ClickFunctionTest extends ReaderTestSupport.LoggedIn {

	/**
	 * Both objects sit at y 20, each 60 wide, at x 20 and x 200, so their areas (20 to 80 and 200
	 * to 260) do not overlap and each tap hits one object only.
	 */
	private static final String ATTACHED = "<WhiteboardObjectList>" + attached("lesson.pdf", 20) + attached("intro.swf", 200)
			+ "</WhiteboardObjectList>";

	@After
	public void tearDown() {
		ReaderTestSupport.close();
	}

	@Test
	public void attachedFilesOpenOutsideFlashStartsAndMessagesClose() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 2, ATTACHED);
		Files.write(new File(book, "Resource/lesson.dat").toPath(), "%PDF-1.4 lesson".getBytes());
		Files.write(new File(book, "Resource/intro.dat").toPath(), "FWS intro".getBytes());
		Main reader = ReaderTestSupport.open(app, book).get();
		// Both objects are on the first page, so this one section view is searched for both tags.
		View section = ReaderTestSupport.page(0);

		// Finds the view tagged with the object's Identifier, which attached() sets to the file
		// name.
		ReaderTestSupport.tap(ReaderTestSupport.withTag(section, "lesson.pdf"));
		Intent viewer = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("content", viewer.getData().getScheme());
		// Checks the flag bit alone, since other flags may be set on the intent as well.
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue("stored under its real name", new File(book, "Resource/lesson.pdf").isFile());

		ReaderTestSupport.tap(ReaderTestSupport.withTag(section, "intro.swf"));
		Intent flash = shadowOf(reader).getNextStartedActivity();
		assertEquals(FlashPage.class.getName(), flash.getComponent().getClassName());
		FlashPage page = Robolectric.buildActivity(FlashPage.class, flash).setup().get();
		WebView player = AppTestSupport.find(page.getWindow().getDecorView(), WebView.class);
		assertEquals("file://" + new File(book, "Resource/intro.swf").getAbsolutePath(), shadowOf(player).getLastLoadedUrl());

		button(22).performClick();
		// The message is read as the latest dialog ShadowDialog recorded after the click.
		AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(saved.isShowing());
		saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog is polled until it hides, not checked right after the click.
		AppTestSupport.waitFor("the message closed", () -> !saved.isShowing());
	}

	/**
	 * Identifier and PathFileName both take the file name; the test taps by that tag and expects a
	 * file with that name under Resource.
	 */
	private static String attached(String file, int x) {
		return "<WhiteboardObject FormatterType=\"Wellero.AddIns.Whiteboard.AdditionalFileObjectFormatter\" Identifier=\"" + file
				+ "\" PathFileName=\"" + file + "\" InitialTargetSize.Width=\"" + TestBooks.WIDTH + "\" InitialTargetSize.Height=\""
				+ TestBooks.HEIGHT + "\" BoundaryPoint.Bounds.Location.X=\"" + x + "\" BoundaryPoint.Bounds.Location.Y=\"20\""
				+ " BoundaryPoint.Bounds.Size.Width=\"60\" BoundaryPoint.Bounds.Size.Height=\"60\"/>";
	}
}
