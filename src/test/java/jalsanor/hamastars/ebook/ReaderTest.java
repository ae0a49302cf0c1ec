/*
 * Robolectric tests of the book reader Main, each opened on a book that TestBooks generates,
 * through ReaderTestSupport from the logged-in app that the base class provides. A book is built
 * with a page count and optional per-page object XML, edited by regular-expression replacement
 * where needed, opened, and then driven through the ButtonController buttons. The tests read the
 * results from the static Main.controller and Main.main. Page indices in the controller count from
 * 0 while TestBooks.colour counts from 1, so slice n shows colour(n + 1). Tests that change static
 * Config flags restore them in finally, and tearDown closes the reader after each test.
 */
package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.ReaderTestSupport.page;
import static jalsanor.hamastars.ebook.ReaderTestSupport.turnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.media.MediaPlayer;

import jalsanor.hamastars.ebook.InteractionObject.JumpRectangleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.GalleryContainerView;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;

/** The reader as the bookcase opens it: the pages, turning them, the modes, the menus and leaving the book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends ReaderTestSupport.LoggedIn {

	@After
	public void tearDown() {
		// Closes whichever reader the test left open, so the static Main state does not carry
		// over.
		ReaderTestSupport.close();
	}

	private static ButtonController buttons() {
		// Read from the static controller on every call, so it always refers to the reader that is
		// open at the time.
		return Main.controller.buttonController;
	}

	@Test
	public void opensAtTheFirstPageWithItsPictureAndObjects() throws Exception {
		// Three pages, each holding a rectangle whiteboard object and a link whose
		// JumpToProcedureSliceIndex is 2, the third page.
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("objects"), "Objects", 3,
				"<WhiteboardObjectList><WhiteboardObject FormatterType=\"Wellero.AddIns.Whiteboard.RectangleObjectFormatter\""
						+ " Identifier=\"r%1$d\" LayerIndex=\"1\" BoundaryPoint.Bounds.Location.X=\"10\" BoundaryPoint.Bounds.Location.Y=\"10\""
						+ " BoundaryPoint.Bounds.Size.Width=\"50\" BoundaryPoint.Bounds.Size.Height=\"50\" InitialTargetSize.Width=\"300\""
						+ " InitialTargetSize.Height=\"400\"/></WhiteboardObjectList><InteractionObjectList><InteractionObject"
						+ " FormatterType=\"Wellero.AddIns.Whiteboard.JumpRectangleObjectFormatter\" Identifier=\"j%1$d\" JumpToProcedureSliceIndex=\"2\""
						+ " BoundaryPoint.Bounds.Location.X=\"100\" BoundaryPoint.Bounds.Location.Y=\"100\" BoundaryPoint.Bounds.Size.Width=\"80\""
						+ " BoundaryPoint.Bounds.Size.Height=\"80\" InitialTargetSize.Width=\"300\" InitialTargetSize.Height=\"400\"/></InteractionObjectList>");
		ReaderTestSupport.open(app, book);

		assertEquals(0, Main.controller.CurrentSlice);
		ImageSection section = page(0);
		// Slice 0 shows colour(1); the 1-based colours sit one above the 0-based slice index.
		assertEquals(TestBooks.colour(1), section.getImage().getPixel(5, 5));
		assertNotNull(AppTestSupport.find(section, RectangleObject.class));
		JumpRectangleObject link = AppTestSupport.find(section, JumpRectangleObject.class);
		// Exactly one interaction object, the link, is registered on the current slice.
		assertEquals(1, Main.controller.currentProcedureSlice().getInteractionObjectCount());
		ReaderTestSupport.tap(link);
		// The link's target, slice 2, becomes current and its page is built asynchronously; it
		// shows colour(3).
		AppTestSupport.waitFor("the linked page", () -> Main.controller.CurrentSlice == 2 && page(2) != null);
		assertEquals(TestBooks.colour(3), page(2).getImage().getPixel(5, 5));
	}

	@Test
	public void turnsPagesWithTheCurlJumpsByNumberAndSkipsHiddenPages() throws Exception {
		ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("turn"), "Turn", 4));

		// The next-page button starts the curl effect instead of switching pages instantly.
		buttons().nextPageButton.performClick();
		assertTrue(Main.controller.pageTurnEffrect.isFliping());
		assertEquals(View.VISIBLE, Main.controller.pageTurnEffrect.getVisibility());
		turnTo(1);
		assertEquals(TestBooks.colour(2), page(1).getImage().getPixel(5, 5));

		buttons().toolsButton.performClick();
		// Hides slice 1 from the tools menu; a marker ImageView then appears in the page's parent.
		buttons().hidePageButton.performClick();
		assertNotNull(AppTestSupport.find((View) page(1).getParent(), android.widget.ImageView.class));
		buttons().inputPageButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Page numbers typed into the dialog are 1-based, so "4" leads to slice 3.
		AppTestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("4");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		turnTo(3);
		assertEquals(TestBooks.colour(4), page(3).getImage().getPixel(5, 5));
		buttons().prevPageButton.performClick();
		turnTo(2);
		// Going back from slice 2 skips hidden slice 1 and lands on 0; going forward from 0 skips
		// it again and lands on 2.
		buttons().prevPageButton.performClick();
		turnTo(0);
		buttons().nextPageButton.performClick();
		turnTo(2);
	}

	@Test
	public void showsSpreadsInLandscapeSinglePagesInPortraitAndZoomsToTheFullPicture() throws Exception {
		// The double-page setting applies only in landscape, so the reader first opens in
		// single-page mode in portrait; finally restores singlePage.
		Config.initialPlayMode = PlayMode.doublePage;
		try {
			ActivityController<Main> reader = ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("spread"), "Spread", 4));
			assertEquals(PlayMode.singlePage, Main.controller.playMode);

			RuntimeEnvironment.setQualifiers("+land");
			// The new qualifier takes effect only through a configuration change passed to the
			// controller.
			reader.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			assertEquals(PlayMode.doublePage, Main.controller.playMode);
			buttons().nextPageButton.performClick();
			// The first forward turn in landscape shows slices 1 and 2 together as a spread.
			AppTestSupport.waitFor("the second spread", () -> page(1) != null && page(2) != null && !Main.controller.pageTurnEffrect.isFliping());
			// A shared grandparent means both pages sit in the same spread container, each at most
			// half its width.
			assertTrue(page(1).getParent().getParent() == page(2).getParent().getParent());
			assertTrue(page(1).getWidth() * 2 <= Main.controller.motherBoardContainer.getWidth());
			buttons().nextPageButton.performClick();
			AppTestSupport.waitFor("the last spread", () -> page(3) != null && !Main.controller.pageTurnEffrect.isFliping());
			buttons().toolsButton.performClick();
			// Switching to exam mode keeps the double-page layout.
			buttons().examButton.performClick();
			assertEquals(PlayMode.doublePage, Main.controller.playMode);

			RuntimeEnvironment.setQualifiers("+port");
			reader.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			assertEquals(PlayMode.singlePage, Main.controller.playMode);
			ImageSection shown = page(Main.controller.CurrentSlice);
			assertNotNull(shown);
			// In portrait the page background is a scaled copy, narrower or wider than the full
			// TestBooks.WIDTH picture.
			assertNotEquals(TestBooks.WIDTH, ((BitmapDrawable) shown.getBackground()).getBitmap().getWidth());

			// Pinching past a scale of 1.2 swaps the background for the full-width picture.
			ReaderTestSupport.pinch(Main.ScrollView, 280, 400);
			assertTrue(Main.controller.motherBoardContainer.getScaleRatio() > 1.2);
			assertEquals(TestBooks.WIDTH, ((BitmapDrawable) shown.getBackground()).getBitmap().getWidth());
		} finally {
			Config.initialPlayMode = PlayMode.singlePage;
		}
	}

	@Test
	public void playsNarrationPageAfterPageWithBackgroundMusicAndATapShowsItsHighlight() throws Exception {
		// Gives every media source a 2000 ms duration so the shadow players can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("play"), "Play", 3);
		// Turns on background music for the whole book.
		TestBooks.edit(book, "IsBookMark=", "BackgroundMusicFileName=\"Music.mp3\" IsBookMark=");
		// The captured digit names each page's narration; for example, p2 becomes
		// AudioFileName="Voice2.mp3", and each page also asks for background music.
		TestBooks.edit(book, "SliceIdentifier=\"p(\\d)\"", "SliceIdentifier=\"p$1\" AudioFileName=\"Voice$1.mp3\" PlayBackgroundMusic=\"1\"");
		for (String sound : new String[] { "Music", "Voice1", "Voice2", "Voice3" })
			Files.write(new File(book, "Resource/" + sound + ".dat").toPath(), new byte[] { 1, 2, 3 });
		ReaderTestSupport.open(app, book);
		MediaPlayController narration = Main.controller.mediaPlayController;
		MediaPlayController music = Main.controller.backgroundMusicController;
		// Opening the book does not start the music.
		assertFalse(music.SoundPlayer.isPlaying());

		View touchLayer = Main.controller.currentProcedureSlice().motherboard.touchPlayMediaLayout;
		ReaderTestSupport.tap(touchLayer);
		// A tap on the touch layer plays no narration; it only shows a highlight image on the
		// page.
		assertFalse(narration.SoundPlayer.isPlaying());
		ImageView highlight = AppTestSupport.find(page(0), ImageView.class);
		assertEquals(View.VISIBLE, highlight.getVisibility());
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) highlight.getLayoutParams();
		// The highlight is centred horizontally on the touch layer.
		assertEquals(touchLayer.getWidth() / 2, at.leftMargin + at.width / 2);

		buttons().toolsButton.performClick();
		// The play button in the tools menu starts the first page's narration together with the
		// music.
		buttons().playButton.performClick();
		assertEquals("Voice1.mp3", narration.currentFileName());
		assertTrue(narration.SoundPlayer.isPlaying());
		assertTrue(music.SoundPlayer.isPlaying());
		turnTo(1);
		// After the page turn, the narration switches to the second page's file and keeps playing,
		// and the music keeps going.
		AppTestSupport.waitFor("the second narration", () -> "Voice2.mp3".equals(narration.currentFileName()) && narration.SoundPlayer.isPlaying());
		assertTrue(music.SoundPlayer.isPlaying());

		// Pressing play a second time stops both players.
		buttons().playButton.performClick();
		assertFalse(narration.SoundPlayer.isPlaying());
		assertFalse(music.SoundPlayer.isPlaying());
	}

	@Test
	public void galleryAndChaptersJumpAndThePlaceBookmarksAndHiddenPagesAreKeptAfterReopening() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("kept"), "Kept", 5);
		// Two top-level bookmarks, with Middle nested under Start. DestinationPage is 1-based, so
		// Middle's page 3 is slice 2.
		Files.write(new File(book, "bookmark.xml").toPath(), ("<Bookmarks><Bookmark Title=\"Start\" DestinationPage=\"1\">"
				+ "<Bookmark Title=\"Middle\" DestinationPage=\"3\"/></Bookmark><Bookmark Title=\"End\" DestinationPage=\"5\"/></Bookmarks>").getBytes());
		ReaderTestSupport.open(app, book);

		buttons().jumpPageButton.performClick();
		assertEquals(View.VISIBLE, Main.controller.galleryContainer.getVisibility());
		// Gallery cell 3 shows slice 3, whose thumbnail is colour(4); choosing it closes the
		// gallery.
		View cell = Main.controller.singleRowMenuAdapter.getView(3, null, Main.controller.singleRowMenu);
		Bitmap thumbnail = ((BitmapDrawable) AppTestSupport.find(cell, ImageView.class).getDrawable()).getBitmap();
		assertEquals(TestBooks.colour(4), thumbnail.getPixel(1, 1));
		Main.controller.singleRowMenu.performItemClick(cell, 3, 3);
		turnTo(3);
		assertEquals(View.GONE, Main.controller.galleryContainer.getVisibility());

		buttons().jumpPageButton.performClick();
		ReaderTestSupport.withTag(Main.controller.galleryContainer, GalleryContainerView.Type.pdf).performClick();
		// Only the two top-level bookmarks are listed; the nested one is not counted.
		assertEquals(2, Main.controller.chapterMenuAdapter.getCount());
		View start = Main.controller.chapterMenuAdapter.getView(0, null, Main.controller.pdfMenu);
		Main.controller.pdfMenu.performItemClick(start, 0, 0);
		// Choosing Start opens the view tagged "Sub" that holds its nested bookmark.
		assertEquals(View.VISIBLE, start.findViewWithTag("Sub").getVisibility());
		ReaderTestSupport.button(start, "Middle").performClick();
		turnTo(2);

		buttons().toolsButton.performClick();
		buttons().bookmarkImageButton.performClick();
		ReaderTestSupport.button(Main.controller.classProgressView, "儲存").performClick();
		// The bookmark is saved on slice 2 and drawn on that page.
		assertTrue(Main.main.hasBookmark(2));
		assertNotNull(Main.controller.currentProcedureSlice().motherboard.bookMarkImage.getParent());
		buttons().nextPageButton.performClick();
		turnTo(3);
		// Hides slice 3 so the reopened book can show that hidden pages are kept.
		buttons().hidePageButton.performClick();
		buttons().prevPageButton.performClick();
		turnTo(2);

		buttons().backToBookCaseButton.performClick();
		// Leaving with the "儲存本機" choice saves the place, the bookmark and the hidden page before
		// the reader finishes.
		ReaderTestSupport.button(Main.controller.exitConfirmView, "儲存本機").performClick();
		assertTrue(Main.main.isFinishing());

		ReaderTestSupport.open(app, book);
		// The reopened book returns to slice 2 with its bookmark in place; the next turn skips
		// hidden slice 3 and goes to 4.
		assertEquals(2, Main.controller.CurrentSlice);
		assertTrue(Main.main.hasBookmark(2));
		assertNotNull(Main.controller.currentProcedureSlice().motherboard.bookMarkImage.getParent());
		buttons().nextPageButton.performClick();
		turnTo(4);
	}

	@Test
	public void searchFindsAWordAndJumpsToItsPage() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("search"), "Search", 3);
		// Gives one ProcedureSlice per page, with each letter placed 20 px right of the previous
		// one from left 40 at top 60; "book" is on the second page.
		StringBuilder text = new StringBuilder("<TextLocation>");
		for (String word : new String[] { "cat", "book", "sun" }) {
			text.append("<ProcedureSlice><TextPositionList>");
			for (int i = 0; i < word.length(); i++)
				text.append("<TextPosition left=\"").append(40 + 20 * i).append("\" top=\"60\">").append(word.charAt(i)).append("</TextPosition>");
			text.append("</TextPositionList></ProcedureSlice>");
		}
		Files.write(new File(book, "textlocation.dat").toPath(), text.append("</TextLocation>").toString().getBytes());
		ReaderTestSupport.open(app, book);

		buttons().searchEngineButton.performClick();
		AppTestSupport.waitFor("the search panel", () -> Main.controller.searchEngine.getParent() != null);
		AppTestSupport.find(Main.controller.searchEngine, EditText.class).setText("book");
		ReaderTestSupport.button(Main.controller.searchEngine, "搜尋").performClick();
		// The result label gives the 1-based page 2, and choosing it turns to slice 1.
		AppTestSupport.waitFor("the result", () -> ReaderTestSupport.button(Main.controller.searchEngine, "第 2 頁：book") != null);
		ReaderTestSupport.button(Main.controller.searchEngine, "第 2 頁：book").performClick();
		turnTo(1);
		// A SearchHandObject marks the found word on that page.
		AppTestSupport.waitFor("the hand at the word", () -> AppTestSupport.find(page(1), SearchHandObject.class) != null);
	}

	@Test
	public void switchesTheLanguageOfABilingualPageAndLeavesWithItsMediaReleased() throws Exception {
		// The chained assignment sets both flags to true, and finally sets both back to false.
		Config.imageViewPlusScrollView = Config.randomQuestion = true;
		try {
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			ReaderTestSupport.addButtons("1-4-11-28");
			// A bilingual text object with both TextTW and Text; the page shows TextTW first.
			File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("bilingual"), "Bilingual", 2,
					"<WhiteboardObjectList><WhiteboardObject FormatterType=\"Wellero.AddIns.Whiteboard.TextViewObjectFormatter2\" Identifier=\"t%1$d\""
							+ " TextTW=\"蘋果\" Text=\"apple\" BoundaryPoint.Bounds.Location.X=\"10\" BoundaryPoint.Bounds.Location.Y=\"10\""
							+ " BoundaryPoint.Bounds.Size.Width=\"200\" BoundaryPoint.Bounds.Size.Height=\"40\" InitialTargetSize.Width=\"300\""
							+ " InitialTargetSize.Height=\"400\"/></WhiteboardObjectList>");
			TestBooks.edit(book, "SliceIdentifier=\"p(\\d)\"", "SliceIdentifier=\"p$1\" AudioFileName=\"Voice.mp3\"");
			Files.write(new File(book, "Resource/Voice.dat").toPath(), new byte[] { 1, 2, 3 });
			ReaderTestSupport.open(app, book);
			TextView text = AppTestSupport.find(page(0), TextView.class);
			assertEquals("蘋果", text.getText().toString());

			// Each press toggles between the two texts.
			buttons().languageSwitchButton.performClick();
			assertEquals("apple", text.getText().toString());
			buttons().languageSwitchButton.performClick();
			assertEquals("蘋果", text.getText().toString());

			buttons().toolsButton.performClick();
			buttons().playButton.performClick();
			// The player is kept before leaving, because the controller may no longer refer to it
			// afterwards.
			MediaPlayer narration = Main.controller.mediaPlayController.SoundPlayer;
			assertTrue(narration.isPlaying());
			Main main = Main.main;
			buttons().backToBookCaseButton.performClick();
			assertTrue(main.isFinishing());
			// END is the MediaPlayer state after release, so leaving the book released the
			// narration.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(narration).getState());
		} finally {
			Config.imageViewPlusScrollView = Config.randomQuestion = false;
		}
	}

	@Test
	public void anIdleReaderCountsDownAndClosesAndATouchStartsTheCountAgain() throws Exception {
		// Turns on the idle countdown for this test only; finally turns it off again.
		Config.detectingTouchTimeOut = true;
		try {
			ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("idle"), "Idle", 2));
			// Shortening the count makes the countdown dialog appear almost at once.
			GlobalSetting.timerCount = 2;
			AppTestSupport.waitFor("the countdown", () -> Main.controller.timeoutDialogView.getVisibility() == View.VISIBLE);
			ReaderTestSupport.tap(Main.main.getWindow().getDecorView());
			assertEquals(View.GONE, Main.controller.timeoutDialogView.getVisibility());
			// A touch hides the dialog and resets the count to a large value.
			assertTrue(GlobalSetting.timerCount > 1000);

			GlobalSetting.timerCount = 1;
			AppTestSupport.waitFor("the reader to close", () -> Main.main.isFinishing());
			// When the count runs out, the reader finishes itself with result code 1.
			assertEquals(1, shadowOf(Main.main).getResultCode());
		} finally {
			Config.detectingTouchTimeOut = false;
		}
	}

	@Test
	public void aBookAwaitingItsPatchStopsAtTheThirdPageAndTheLastPageToo() throws Exception {
		// IsPatch="true" on the book element means the reader will not go past the third page,
		// slice 2.
		File book = TestBooks.edit(TestBooks.makeBook(ReaderTestSupport.bookFolder("patch"), "Patch", 5), "IsBookMark=", "IsPatch=\"true\" IsBookMark=");
		ReaderTestSupport.open(app, book);
		// Jumps straight to slice 2 so the next turn is the one that gets refused.
		Main.controller.jumpPage(2);
		turnTo(2);
		buttons().nextPageButton.performClick();
		assertEquals("欲觀看完整內容，請先完成補丁流程", ShadowToast.getTextOfLatestToast());
		// The refusal shows a toast and keeps the reader on slice 2.
		assertEquals(2, Main.controller.CurrentSlice);

		ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("short"), "Short", 2));
		buttons().nextPageButton.performClick();
		turnTo(1);
		buttons().nextPageButton.performClick();
		assertEquals(Config.StringsDic.get("lastPageAlert"), ShadowToast.getTextOfLatestToast());
		// On the last page of a two-page book, next shows the lastPageAlert text and stays on
		// slice 1.
		assertEquals(1, Main.controller.CurrentSlice);
	}

	@Test
	public void aBookWhoseIndexCannotBeReadIsClosedWithANotice() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("broken"), "Broken", 2);
		// Overwrites the index with unterminated XML that cannot be parsed.
		Files.write(new File(book, "index.dat").toPath(), "<Book><ProcedureSliceList>".getBytes());
		OpenBookOperation.getSelf().startBook(app, book.getAbsolutePath());
		Main reader = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The reader finishes during setup and shows the "無法開啟書本" toast instead of showing any
		// page.
		assertTrue(reader.isFinishing());
		assertEquals("無法開啟書本", ShadowToast.getTextOfLatestToast());
	}
}
