/*
 * Tests the single-book launchers: LoadingActivity, steered by its static openType and the Config
 * folder fields, and LoadingActivityBook2. Each opening test first records the library as
 * validated, starts a launcher, waits for the screen it opens, checks the Config paths the
 * launcher set, and then opens the handed-over intent in Main to check the book's name, page count
 * and first page image. The last test skips validation and expects a 驗證失敗 alert, no next screen
 * and nothing stored. tearDown destroys any reader still open, puts back the statics and stops the
 * local server.
 */
package jalsanor.hamastars.ebook.singlebook;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SingleBookLauncherTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.grantPermissions();
	}

	@After
	public void tearDown() {
		// The reader is closed as the system closes it, so that no later test finds it open.
		if (reader != null && !reader.get().isDestroyed())
			reader.pause().stop().destroy();
		reader = null;
		// These statics outlive a test, so each goes back to the value the other tests expect:
		// bookcase opening, no assigned folder or book, no single-book resource.
		LoadingActivity.openType = LoadingActivity.OpenType.BookCase;
		Config.userAsignedFolder = "";
		Config.userAsignedTargetBook = "";
		Config.resourceIsSingleBook = false;
		server.stop();
	}

	/** The library was validated before, as the validation service records it. */
	private static void validated() {
		// commit writes at once, so the launcher reads VALIDATION as true when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit()
				.putString("VALIDATION", "true").commit();
	}

	/** Starts the launcher and waits for the screen it opens. */
	private static Intent launch(Class<? extends Activity> launcher) {
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		// peek leaves the intent in place; the launcher must have finished before it is taken
		// below.
		waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Static so tearDown can close the reader that read() opened.
	 */
	private static ActivityController<Main> reader;

	/** The reader opens the book the launcher handed over: its name, pages and pictures. */
	private static void read(Intent intent, String bookName, int pages) {
		// The launcher has to hand over an intent for Main itself.
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		reader = Robolectric.buildActivity(Main.class, intent).setup();
		Main main = reader.get();
		// The wait lasts until the reader has parsed the book's index, and the name and page count
		// are read from that parse.
		waitFor("the book", () -> main.indexXmlPaser != null);
		assertEquals(bookName, main.indexXmlPaser.getBookDictionary().get("BookName"));
		assertEquals(pages, main.indexXmlPaser.getProcedureSliceList().size());
		// The first page's picture has to load through the reader's loader.
		assertNotNull(Main.loader.LoadImage("Page1.dat"));
	}

	@Test
	public void theLauncherOpensTheBookBundledInItsAssets() throws Exception {
		validated();
		LoadingActivity.openType = LoadingActivity.OpenType.AssetsBook;
		// Book2 is the folder bundled in the assets.
		Config.userAsignedFolder = "Book2";
		Intent intent = launch(LoadingActivity.class);
		assertTrue(Config.resourceIsSingleBook);
		// The bundled book's root keeps a trailing slash, "Book2/".
		assertEquals("Book2/", Config.singleBookRootPath);
		assertEquals(new File(Config.SDCardRoot, "jalsanor").getAbsolutePath(), Config.getTargetDirectoryPath());
		// The assets book is copied into SDCardRoot/jalsanor before the reader opens it.
		assertTrue(new File(Config.getTargetDirectoryPath(), "Page1.dat").isFile());
		read(intent, "Book2", 1);
	}

	@Test
	public void theLauncherOpensABookOnTheStorage() throws Exception {
		validated();
		// A two-page book made under the app's files folder stands for a book on the storage.
		File book = TestBooks.makeBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sd/book"), "On storage", 2);
		LoadingActivity.openType = LoadingActivity.OpenType.SDcardBook;
		Config.userAsignedTargetBook = book.getAbsolutePath();
		Intent intent = launch(LoadingActivity.class);
		assertFalse(Config.resourceIsSingleBook);
		// A book on the storage is not copied: its own folder is the target.
		assertEquals(book.getAbsolutePath(), Config.getTargetDirectoryPath());
		read(intent, "On storage", 2);
	}

	@Test
	public void theBook2LauncherOpensItsBundledBook() throws Exception {
		validated();
		// This launcher needs no openType or folder: it opens its bundled Book2, but into
		// NewRootDirectoryPath/jalsanor rather than jalsanor.
		Intent intent = launch(LoadingActivityBook2.class);
		assertTrue(Config.resourceIsSingleBook);
		assertEquals("Book2/", Config.singleBookRootPath);
		assertEquals(new File(Config.SDCardRoot, Config.NewRootDirectoryPath + "/jalsanor").getAbsolutePath(), Config.getTargetDirectoryPath());
		read(intent, "Book2", 1);
	}

	@Test
	public void aLibraryTheServiceDoesNotValidateOpensNothing() throws Exception {
		LoadingActivity.openType = LoadingActivity.OpenType.AssetsBook;
		Config.userAsignedFolder = "Book2";
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Without validated() the server does not validate the library, and the launcher shows the
		// 驗證失敗 alert.
		waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "驗證失敗".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, after which the launcher must have finished.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A refusal stores no VALIDATION entry.
		assertFalse(activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).contains("VALIDATION"));
	}
}
