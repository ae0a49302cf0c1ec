package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.bookcaseView.BookcaseSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** The book editor's bookcase: a new book made from a page layout, its title and author edited. */
@RunWith(RobolectricTestRunner.class)
public class NewBookTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.addAccount("amy", "secret", "Amy Chen");
		AppTestSupport.grantPermissions();
		reset();
		Config.IsGoEzB_BookCase = true;
	}

	@After
	public void tearDown() {
		Config.IsGoEzB_BookCase = false;
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void aNewBookFromALayoutOpensInEditModeAndTakesItsTitleAndAuthor() throws Exception {
		MainActivity main = logIn("amy", "secret");
		license(main);
		FliperBookCase bookcase = openBookcase(main);

		text(bookcase, "新增書本").performClick();
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("34", layouts.getListView().getAdapter().getItem(0));
		shadowOf(layouts).clickOnItem(0);
		Intent intent = shadowOf(bookcase).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		File book = new File(Config.getTargetDirectoryPath());
		assertTrue(new File(book, Config.isEditBook).exists());

		ActivityController<Main> reader = Robolectric.buildActivity(Main.class, intent).setup();
		ReaderTestSupport.turnTo(0);
		assertTrue(GlobalSetting.isEditBook);
		assertEquals(3, Main.controller.ProcedureSliceList.size());
		assertEquals("amy", Main.main.indexXmlPaser.getBookDictionary().get("Author"));
		assertNotNull("the layout's title page", ReaderTestSupport.page(0).getBackground());
		reader.pause().stop().destroy();

		ImageView cover = null;
		for (ImageView each : covers(bookcase))
			if (((BookXmlData) each.getTag()).FilePath.equals(book.getAbsolutePath()))
				cover = each;
		assertNotNull("the new book on the shelf", cover);
		longPress(cover);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("編輯書本資料", menu.getListView().getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(2);
		List<EditText> fields = new ArrayList<>();
		collect(AppTestSupport.find(bookcase.filperbookcase, NewBook.class), EditText.class, fields);
		fields.get(0).setText("My Book");
		fields.get(1).setText("Amy Chen");
		text(bookcase, "儲存").performClick();

		String index = new String(Files.readAllBytes(new File(book, "index.dat").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("BookName=\"My Book\"") && index.contains("Author=\"Amy Chen\""));
		waitFor("the new title on the shelf", () -> names(bookcase).contains("My Book"));
	}

	private static List<String> names(FliperBookCase bookcase) {
		List<String> names = new ArrayList<>();
		for (ImageView cover : covers(bookcase))
			names.add(name(cover));
		return names;
	}

	private static TextView text(FliperBookCase bookcase, String text) {
		List<TextView> views = new ArrayList<>();
		collect(bookcase.getWindow().getDecorView(), TextView.class, views);
		for (TextView view : views)
			if (view.getText().toString().equals(text))
				return view;
		throw new AssertionError("no " + text);
	}

	/** A finger held on the cover and let go where it was: the book's menu. */
	private static void longPress(ImageView cover) {
		long time = android.os.SystemClock.uptimeMillis();
		cover.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
		cover.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 700, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}
}
