package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.MainButton;
import wellero.sanmin.view.WebPageView;

/** The way to the bookcase as a user goes: log in, buy books in the store, press 個人書架. */
class BookcaseSupport {

	/** The bookcase's state of an earlier test is gone, as in a new process. */
	static void reset() {
		// These are statics, so the last test's bookcase, books, covers, settings, category, trial
		// date and account stay behind unless set back here before the next bookcase starts.
		FliperBookCase.fliperBookCase = null;
		FliperBookCase.bookList = null;
		FliperBookCase.ImgObjDic.clear();
		SettingView.setupData = null;
		Config.BookCaseCategoryState = 1;
		Config.tryBookCaseDate = "";
		GlobalSetting.latestSelectedBookCaseCategoryID = -1;
		GlobalSetting.Account = "";
	}

	/** Puts a book of the given pages on sale as <id>.aph (the phone edition's book file). */
	static void sell(AppServer server, String id, String name, int pages) throws Exception {
		File folder = new File(server.getBooksFolder(), "src-" + id);
		TestBooks.makeBook(folder, name, pages);
		// Only the zipped file in the books folder is on sale; the source folder is deleted so it
		// is not left beside it.
		File book = TestBooks.zip(folder, new File(server.getBooksFolder(), id + "." + Config.FileExtension));
		jalsanor.hamastars.ebook.utility.FileOperation.delFolder(folder.getAbsolutePath());
		// on sale before anyone buys it (the change list compares whole seconds)
		book.setLastModified(System.currentTimeMillis() - 60000);
	}

	/** A trial date ahead and a validated install, as the test's own licence. */
	static void license(Context context) {
		Config.tryBookCaseDate = "2999/12/31";
		context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("VALIDATION", "true").commit();
	}

	/** Presses the book's entry in the store page: the page's alert goes to the app's WebPageView. */
	static void buy(MainActivity main, String id) throws Exception {
		String page = new HttpClient(Config.HOST_URL + "phone.html?token=" + GlobalSetting.loginToken).getResult();
		// In the page the alert's argument is quoted with &#39;, so group 1 is the text up to and
		// including ";" and the id; for alert(&#39;x;b1&#39;) it is "x;b1". The argument must hold
		// no "&".
		Matcher entry = Pattern.compile("alert\\(&#39;([^&]*;" + id + ")&#39;\\)").matcher(page);
		if (!entry.find())
			throw new AssertionError("no " + id + " in the store");
		WebPageView web = find(main.getWindow().getDecorView(), WebPageView.class);
		// JsResult is built through its constructor with a proxy receiver whose every call returns
		// null, so whatever the alert does with the result has no effect.
		Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
		Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] { receiverType }, (p, m, a) -> null);
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiverType, receiver));
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), entry.group(1), result);
	}

	/** Presses 個人書架 and opens the bookcase it starts. */
	static FliperBookCase openBookcase(MainActivity main) {
		List<MainButton> buttons = new ArrayList<>();
		collect(main.getWindow().getDecorView(), MainButton.class, buttons);
		// The second MainButton in view-tree order is taken as 個人書架; a change in the order of the
		// main screen's buttons breaks this.
		buttons.get(1).performClick();
		return start(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Only the last started bookcase is kept, and leave always ends this one, whichever bookcase
	 * it is given.
	 */
	private static ActivityController<FliperBookCase> shown;

	/** Starts the bookcase with this intent and waits for its shelves. */
	static FliperBookCase start(Intent intent) {
		shown = Robolectric.buildActivity(FliperBookCase.class, intent).setup();
		FliperBookCase bookcase = shown.get();
		// the list view is made when the loaded books are put on the shelves
		waitFor("the shelves", () -> bookcase.isFinishing() || bookcase.bookcaseDetailLayout != null);
		return bookcase;
	}

	/** Leaves the bookcase last started with the Back key; Android then destroys it. */
	static void leave(FliperBookCase bookcase) {
		bookcase.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The Back key does not drive the lifecycle here, so the controller takes the bookcase
		// through pause, stop and destroy.
		shown.pause().stop().destroy();
	}

	/** The alert shown last and still showing (the bookcase's progress dialogs left out), or null. */
	static android.app.AlertDialog alert() {
		android.app.AlertDialog found = null;
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing())
				found = (android.app.AlertDialog) dialog;
		return found;
	}

	/** The covers on the shelves, in shelf order. */
	static List<ImageView> covers(FliperBookCase bookcase) {
		List<BookCaseLayer> layers = new ArrayList<>();
		collect(bookcase.filperbookcase, BookCaseLayer.class, layers);
		List<ImageView> covers = new ArrayList<>();
		for (BookCaseLayer layer : layers)
			for (int i = 0; i < layer.getChildCount(); i++)
				collect(layer.getChildAt(i), ImageView.class, covers);
		// Other images on a shelf, such as buttons and marks, carry no BookXmlData, so they are
		// dropped.
		covers.removeIf(cover -> !(cover.getTag() instanceof BookXmlData));
		return covers;
	}

	static String name(ImageView cover) {
		return ((BookXmlData) cover.getTag()).BookName;
	}

	static List<String> names(List<ImageView> covers) {
		List<String> list = new ArrayList<>();
		for (ImageView cover : covers)
			list.add(name(cover));
		return list;
	}
}
