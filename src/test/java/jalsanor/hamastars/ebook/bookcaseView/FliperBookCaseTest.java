/*
 * These Robolectric tests drive the bookcase screens against a stub app server that is started
 * fresh for each test. Most tests follow the same path. They `sell` books on the server, log in as
 * amy, accept the licence and `buy` through the store, then wait for each download toast. They
 * then open the bookcase and check covers, shelves, search, drag order, download control,
 * categories, the guide and settings, and the store button. Tests share only the `server` and
 * `main` fields. Static `Config` and `GlobalSetting` flags outlive a test, so `tearDown` sets them
 * back after each one.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.bookcaseView.BookcaseSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.WebPage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.GuideView;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FliperBookCaseTest {

	/**
	 * Holds the books that `sell` puts in its books folder. Some tests also change how fast it
	 * sends them with `setBookRate`.
	 */
	private AppServer server;
	/**
	 * The logged-in activity returned by `logIn`. Each test sets it, directly or through `buyAll`
	 * or `buying`, before calling `openBookcase` or `buy`.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps books sold in one test out of the next.
		server = AppTestSupport.startServerWithAmy();
		reset();
	}

	@After
	public void tearDown() {
		// Static flags live on across tests in the same run, so they are cleared here whatever the
		// test left behind.
		Config.eBookHubSynDownload = false;
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	/** Logs in, buys the books in the store and waits until each is downloaded. */
	private void buyAll(String... ids) throws Exception {
		// Each id is bought and waited for before the next one, so the downloads finish in the
		// order given. For example, `buyAll("b1", "b2")` waits for "b1 下載完成" before buying b2.
		main = logIn("amy", "secret");
		license(main);
		for (String id : ids) {
			buy(main, id);
			// The completion toast, the id followed by " 下載完成", is the only signal that a download
			// has finished. `waitFor` polls for it.
			waitFor(id + " downloaded", () -> ShadowToast.showedToast(id + " 下載完成"));
		}
	}

	@Test
	public void aBookBoughtInTheStoreIsDownloadedOntoTheShelfAndOpensInTheReader() throws Exception {
		sell(server, "b1", "Book One", 2);
		buyAll("b1");
		FliperBookCase bookcase = openBookcase(main);
		List<ImageView> covers = covers(bookcase);
		assertEquals(1, covers.size());
		assertEquals("Book One", name(covers.get(0)));
		// The cover image is filled in later than the cover view itself, so the test polls for it
		// rather than asserting at once.
		waitFor("the cover", () -> covers.get(0).getDrawable() != null);

		covers.get(0).performClick();
		// Tapping a cover starts the reader activity. The intent is read back from the bookcase's
		// shadow rather than by launching the activity.
		Intent reader = shadowOf(bookcase).getNextStartedActivity();
		assertEquals(Main.class.getName(), reader.getComponent().getClassName());
		// The cover's tag is the book's `BookXmlData`. Its `FilePath` is the unpacked folder,
		// which both `Config` and `Main.bookData` must point to after the tap.
		String folder = ((BookXmlData) covers.get(0).getTag()).FilePath;
		assertTrue(new File(folder, "index.dat").isFile());
		assertEquals(folder, Config.getTargetDirectoryPath());
		assertEquals(folder, Main.bookData.getFilePath());
		assertEquals(Main.bookData.getBookID(), reader.getIntExtra("bookID", -1));
	}

	/** A store book whose file on the server has no extension is not downloaded; the app goes on and the next book bought arrives. */
	@Test
	public void aBookWhoseServerFileHasNoExtensionIsLeftOutAndTheNextBookIsDownloaded() throws Exception {
		sell(server, "b1", "Book One", 1);
		// The book is zipped under the bare name "b2". `sell` places its books as the id plus "."
		// plus `Config.FileExtension`, as the check for "b1." + `Config.FileExtension` in the
		// server folder shows.
		File plain = TestBooks.makeBook(Files.createTempDirectory("plain").toFile(), "Plain Book", 1);
		TestBooks.zip(plain, new File(server.getBooksFolder(), "b2"));
		main = logIn("amy", "secret");
		license(main);
		// b2 is bought first, so b1's download comes after the one that cannot succeed. This shows
		// that the queue goes on past it.
		buy(main, "b2");
		buy(main, "b1");
		waitFor("b1 downloaded", () -> ShadowToast.showedToast("b1 下載完成"));
		// The activity must still be running, with no toast and no archive for b2.
		assertFalse(main.isFinishing());
		assertFalse(ShadowToast.showedToast("b2 下載完成"));
		assertFalse(new File(Config.ZipRootDirectoryPath, "b2").exists());
		assertEquals(asList("Book One"), names(covers(openBookcase(main))));
	}

	@Test
	public void theShelvesAndTheListShowTheBooksOfTheCategoryFromTheFirstPlace() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		buyAll("b1", "b2");
		FliperBookCase bookcase = openBookcase(main);
		List<ImageView> covers = covers(bookcase);
		assertEquals(2, covers.size());
		List<BookCaseLayer> layers = new ArrayList<>();
		// `collect` gathers every `BookCaseLayer` under the bookcase. The first cover's
		// grandparent must be the first layer, so the books start in the first place.
		collect(bookcase.filperbookcase, BookCaseLayer.class, layers);
		assertEquals(layers.get(0), covers.get(0).getParent().getParent());
		List<TextView> texts = new ArrayList<>();
		collect(bookcase.bookcaseDetailLayout, TextView.class, texts);
		// Every text of the list view is joined with "|". A name followed by "|" therefore has to
		// end one text that is not the last one.
		String list = texts.stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
		assertTrue(list, list.contains(name(covers.get(0)) + "|") && list.contains(name(covers.get(1)) + "|"));
		// The default category's title.
		assertEquals("個人書架", title(bookcase));

		// all books stand in one case, so a fling to the next or previous case keeps it
		ViewFlipper cases = (ViewFlipper) layers.get(0).getParent().getParent().getParent();
		View shelf = cases.getCurrentView();
		long time = SystemClock.uptimeMillis();
		// A leftward swipe from x 300 to x 20 within 40 ms, which a fling detector would take as a
		// move to the next case.
		shelf.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 150, 205, 0));
		shelf.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 20, 210, 0));
		// With a single case there is nothing to flip to, so the current view and both covers
		// stay.
		assertEquals(1, cases.getChildCount());
		assertEquals(shelf, cases.getCurrentView());
		assertEquals(2, covers(bookcase).size());
	}

	@Test
	public void aCoverDraggedToAnotherPlaceKeepsItAfterARestart() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		sell(server, "b3", "Book Three", 1);
		buyAll("b1", "b2", "b3");
		FliperBookCase bookcase = openBookcase(main);
		List<ImageView> covers = covers(bookcase);
		String first = name(covers.get(0)), second = name(covers.get(1)), third = name(covers.get(2));
		// Moving down by two layer heights drops the first cover two shelves lower. For three
		// books this puts it after the other two, so the order becomes second, third, first.
		drag(covers.get(0), 0, FliperBookCase.layerHeight * 2);
		assertEquals(asList(second, third, first), names(covers(bookcase)));
		// Closing and reopening the bookcase shows that the new order was stored and not only held
		// in the views.
		bookcase.finish();
		assertEquals(asList(second, third, first), names(covers(openBookcase(main))));
	}

	@Test
	public void searchShowsTheBooksWithTheKeywordAndClearingShowsAllAgain() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		buyAll("b1", "b2");
		FliperBookCase bookcase = openBookcase(main);
		SearchBar bar = AppTestSupport.find(bookcase.filperbookcase, SearchBar.class);
		((EditText) bar.getChildAt(2)).setText("Two");
		bar.getChildAt(0).performClick();
		waitFor("the search", () -> names(covers(bookcase)).equals(asList("Book Two")));

		// The bar is looked up again after the search. This checks that the shown bar still
		// carries the keyword "Two".
		SearchBar shown = AppTestSupport.find(bookcase.filperbookcase, SearchBar.class);
		assertEquals("Two", ((EditText) shown.getChildAt(2)).getText().toString());
		shown.getChildAt(1).performClick();
		waitFor("all books", () -> covers(bookcase).size() == 2);
	}

	@Test
	public void aDownloadIsPausedResumedAndCancelledFromItsCover() throws Exception {
		// `tearDown` puts this flag back to false.
		Config.eBookHubSynDownload = true;
		sell(server, "b1", "Book One", 3);
		// Limits how fast the server sends the book, so the download is still running while the
		// test pauses and resumes it.
		server.setBookRate(1000);
		buying("b1");
		FliperBookCase bookcase = openBookcase(main);
		ImageView button = downloadButton(covers(bookcase).get(0));
		// The pause button's tag holds the download thread. That is also how `downloadButton`
		// tells this button from the other images on the cover.
		DownLoader.MyDownloadThread download = (DownLoader.MyDownloadThread) button.getTag();
		waitFor("some bytes", () -> download.getDownloadOffset() > 0);
		button.performClick();
		assertTrue(download.isPause());
		// After the pause, the offset is read only once the running read has had time to end. It
		// must then stay the same for another 400 ms.
		Thread.sleep(300); // the read under way ends
		int offset = download.getDownloadOffset();
		Thread.sleep(400);
		assertEquals(offset, download.getDownloadOffset());
		button.performClick();
		assertFalse(download.isPause());
		waitFor("more bytes", () -> download.getDownloadOffset() > offset);

		// A long press asks to cancel. The positive button ends the thread, removes the cover and
		// leaves no archive behind.
		button.performLongClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消下載此電子書?", shadowOf(cancel).getMessage().toString());
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the download ended", () -> !download.isAlive());
		assertTrue(covers(bookcase).isEmpty());
		assertFalse(new File(Config.ZipRootDirectoryPath, "b1." + Config.FileExtension).exists());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void anUnfinishedDownloadGoesOnWhenTheBookcaseOpensAgainAndAfterTheAppStartsAgain() throws Exception {
		sell(server, "b1", "Book One", 15);
		server.setBookRate(1000);
		buying("b1");
		// The download is taken from the first queue entry, since `buying` waits only until the
		// queue is not empty.
		DownLoader.MyDownloadThread download = (DownLoader.MyDownloadThread) DownloadQueue.downloadURLQueue.get(0).getDownloadThread();
		// Leaving the bookcase pauses the download and opening it again resumes it.
		leave(openBookcase(main));
		assertTrue(download.isPause());
		openBookcase(main);
		assertFalse(download.isPause());
		waitFor("some bytes", () -> download.getDownloadOffset() > 0);

		// `fliperBookCase` is the bookcase instance last opened.
		leave(FliperBookCase.fliperBookCase);
		File archive = new File(Config.ZipRootDirectoryPath, "b1." + Config.FileExtension);
		Thread.sleep(300); // the read under way ends
		// After the running read ends, the archive length is the point reached before the process
		// ends.
		long stored = archive.length();
		// `Thread.stop` is deprecated, hence the suppression on this test. It ends the thread
		// without the app's own shutdown steps.
		download.stop(); // the app's process ends
		waitFor("the end of the process", () -> !download.isAlive());

		// A new login starts with an empty queue. Opening the bookcase must restore the download
		// and carry it past the stored length.
		main = logIn("amy", "secret");
		assertEquals(0, DownloadQueue.downloadURLQueue.size());
		FliperBookCase bookcase = openBookcase(main);
		DownLoader.MyDownloadThread restored = (DownLoader.MyDownloadThread) DownloadQueue.downloadURLQueue.get(0).getDownloadThread();
		waitFor("the download going on", () -> restored.getDownloadOffset() > stored);
		// Setting the rate to 0 lets the rest of the book arrive so the download can finish.
		server.setBookRate(0);
		waitFor("the download", () -> ShadowToast.showedToast("b1 下載完成"));
		assertEquals(asList("Book One"), names(covers(bookcase)));
	}

	@Test
	public void aBookChangedOnTheServerIsMarkedAndOpensAsItIsOrIsDownloadedAgain() throws Exception {
		sell(server, "b1", "Book One", 1);
		buyAll("b1");
		// The book is sold again under a new name, and its server file is dated a minute ahead so
		// it is newer than the downloaded copy.
		sell(server, "b1", "Book One, new edition", 1);
		new File(server.getBooksFolder(), "b1." + Config.FileExtension).setLastModified(System.currentTimeMillis() + 60000);
		FliperBookCase bookcase = openBookcase(main);
		// `bookState` maps a book id to its mark view. The mark gets a background once the server
		// copy is found to be newer.
		ImageView mark = FliperBookCase.bookState.get("b1");
		waitFor("the re-download mark", () -> mark.getBackground() != null);

		mark.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens the copy already on the device. Its `index.dat` still carries
		// the old name.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Main.class.getName(), shadowOf(bookcase).getNextStartedActivity().getComponent().getClassName());
		String index = new String(Files.readAllBytes(new File(Config.getTargetDirectoryPath(), "index.dat").toPath()), "UTF-8");
		assertTrue(index.contains("BookName=\"Book One\""));

		mark.performClick();
		// The positive button downloads the book again. The cover then shows the new edition, and
		// no failure toast may appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the new edition", () -> covers(bookcase).size() == 1 && name(covers(bookcase).get(0)).equals("Book One, new edition"));
		assertFalse(ShadowToast.showedToast("download 下載失敗"));
	}

	@Test
	public void aNewCategoryIsChosenAndItsBookcaseShowsItsBooks() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		buyAll("b1");
		BookCategoryMain categories = openCategories(openBookcase(main));
		// Adds a category, names it "Work" and finishes. `enter` then opens that category's
		// bookcase, which starts empty.
		categories.addCategoryButton.performClick();
		AppTestSupport.find(categories.baseLayout, EditText.class).setText("Work");
		categories.finishCategoryButton.performClick();
		FliperBookCase work = enter(categories, "Work");
		assertEquals("Work", title(work));
		assertTrue(covers(work).isEmpty());

		// A book bought while "Work" is open goes into "Work". The default shelf keeps only "Book
		// One".
		buy(main, "b2");
		waitFor("b2 in Work", () -> names(covers(work)).equals(asList("Book Two")));
		FliperBookCase books = enter(openCategories(work), "個人書架");
		assertEquals(asList("Book One"), names(covers(books)));
	}

	@Test
	public void theGuideShowsItsPagesAndTheSettingsChangeTheBookcase() throws Exception {
		sell(server, "b1", "Book One", 1);
		buyAll("b1");
		FliperBookCase bookcase = openBookcase(main);
		// The guide button is child 2 of the bar's second group. On the guide's first page, one
		// tap leaves it visible and a second tap hides it.
		View guideButton = ((ViewGroup) bar(bookcase).getChildAt(1)).getChildAt(2);
		guideButton.performClick();
		GuideView guide = AppTestSupport.find(bookcase.filperbookcase, GuideView.class);
		ImageView page = (ImageView) guide.getChildAt(0);
		assertNotNull(page.getDrawable());
		page.performClick();
		assertEquals(View.VISIBLE, guide.getVisibility());
		page.performClick();
		assertEquals(View.GONE, guide.getVisibility());

		// A long press on the same button opens the settings view.
		guideButton.performLongClick();
		SettingView settings = AppTestSupport.find(bookcase.filperbookcase, SettingView.class);
		assertEquals(View.VISIBLE, settings.getVisibility());
		List<CompoundButton> choices = new ArrayList<>();
		collect(settings, CompoundButton.class, choices);
		// The first choice starts checked. Turning it off clears `showPageTurnEffect`, choice 2
		// picks the list, and the last button confirms.
		assertTrue(choices.get(0).isChecked());
		choices.get(0).performClick(); // 翻頁特效 off
		choices.get(2).performClick(); // 清單: the bookcase opens with the list
		List<Button> buttons = new ArrayList<>();
		collect(settings, Button.class, buttons);
		buttons.get(buttons.size() - 1).performClick(); // 確定
		assertFalse(Config.showPageTurnEffect);
		assertTrue(Config.PageTurnEffectSmooth);
		// The list's container, four parents above the detail layout, must now be shown.
		assertEquals(View.VISIBLE, ((View) bookcase.bookcaseDetailLayout.getParent().getParent().getParent().getParent()).getVisibility());

		leave(bookcase);
		FliperBookCase again = openBookcase(main);
		// Reopening keeps the setting: the shelves, five parents above a cover, stay invisible.
		assertEquals(0, again.categoryState);
		assertEquals(View.INVISIBLE, ((View) covers(again).get(0).getParent().getParent().getParent().getParent().getParent()).getVisibility());
	}

	@Test
	public void theStoreButtonOfTheBarOpensTheStore() throws Exception {
		sell(server, "b1", "Book One", 1);
		main = logIn("amy", "secret");
		license(main);
		FliperBookCase bookcase = openBookcase(main);
		// The store button is child 1 of the bar's third group. It must have a width, end within
		// `Config.ScreenWidth` and have a background.
		View storeButton = ((ViewGroup) bar(bookcase).getChildAt(2)).getChildAt(1);
		int[] at = new int[2];
		storeButton.getLocationOnScreen(at);
		assertTrue("on the screen", storeButton.getWidth() > 0 && at[0] + storeButton.getWidth() <= Config.ScreenWidth);
		assertNotNull(storeButton.getBackground());

		// The tap closes the bookcase and starts `WebPage`. The page is fetched from the loaded
		// URL, and it must greet the user and link b1.
		storeButton.performClick();
		assertTrue(bookcase.isFinishing());
		WebPage store = Robolectric.buildActivity(WebPage.class, shadowOf(bookcase).getNextStartedActivity()).setup().get();
		WebView page = AppTestSupport.find(store.getWindow().getDecorView(), WebView.class);
		String shown = new HttpClient(shadowOf(page).getLastLoadedUrl()).getResult();
		assertTrue(shown, shown.contains(GlobalSetting.UserName + "，您好") && shown.contains("b1</a>"));
	}

	/** Presses the category button of the bookcase. */
	private static BookCategoryMain openCategories(FliperBookCase bookcase) {
		((ViewGroup) bar(bookcase).getChildAt(1)).getChildAt(1).performClick();
		// The bookcase finishes when the categories open. The started intent is used to build the
		// category activity.
		assertTrue(bookcase.isFinishing());
		return Robolectric.buildActivity(BookCategoryMain.class, shadowOf(bookcase).getNextStartedActivity()).setup().get();
	}

	/** Taps the category's row. */
	private static FliperBookCase enter(BookCategoryMain categories, String name) {
		// Rows are matched on a tag that begins with the category name and the fixed separator.
		// The first match is tapped, and an `AssertionError` is thrown if none matches.
		List<TextView> rows = new ArrayList<>();
		collect(categories.baseLayout, TextView.class, rows);
		for (TextView row : rows)
			if (String.valueOf(row.getTag()).startsWith(name + "-=??=-")) {
				row.performClick();
				return start(shadowOf(categories).getNextStartedActivity());
			}
		throw new AssertionError("no category " + name);
	}

	/** The bar over the shelves: the title, the category and guide buttons, the back and store buttons. */
	static ViewGroup bar(FliperBookCase bookcase) {
		// The bar is found through the text "＜返回", whose grandparent is the bar. An
		// `AssertionError` is thrown if that text is missing.
		List<TextView> texts = new ArrayList<>();
		collect(bookcase.filperbookcase, TextView.class, texts);
		for (TextView text : texts)
			if (text.getText().toString().equals("＜返回"))
				return (ViewGroup) text.getParent().getParent();
		throw new AssertionError("no bar");
	}

	static String title(FliperBookCase bookcase) {
		// The title is the bar's first child.
		return ((TextView) bar(bookcase).getChildAt(0)).getText().toString();
	}

	/** Logs in and buys the book; its download starts. */
	private void buying(String id) throws Exception {
		// Unlike `buyAll`, this waits only until the download is queued, not until it ends, so the
		// test can act on it while it runs.
		main = logIn("amy", "secret");
		license(main);
		buy(main, id);
		waitFor(id + " queued", () -> !DownloadQueue.downloadURLQueue.isEmpty());
	}

	/** The pause / resume button on a cover. */
	private static ImageView downloadButton(ImageView cover) {
		// Searches every `ImageView` under the cover's parent and returns the first whose tag is a
		// `Thread`.
		List<ImageView> views = new ArrayList<>();
		collect((View) cover.getParent(), ImageView.class, views);
		for (ImageView view : views)
			if (view.getTag() instanceof Thread)
				return view;
		throw new AssertionError("no download button");
	}

	/** Presses the cover long, moves it by dx, dy and lets it go. */
	private static void drag(ImageView cover, int dx, int dy) {
		// Press at (50, 50), then idle the looper past the long-press timeout so the long press
		// fires before the move. Release at the moved point, then idle again to run the drop.
		long time = SystemClock.uptimeMillis();
		cover.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
		cover.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
		ShadowLooper.idleMainLooper();
	}
}
