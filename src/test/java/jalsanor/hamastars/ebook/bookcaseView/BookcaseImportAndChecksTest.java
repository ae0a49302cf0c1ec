/*
 * Checks how the bookcase activity reacts when it starts. The cases are books handed over by
 * address or file from another app, zip archives waiting in the import folder, the trial and
 * validation checks that close it, and a shelf limited to the logged-in account. Further cases are
 * static `Config` flags that add an automatic login, a login prompt, the upload of reading counts
 * and the fetching of the book key. Each test runs against a stub server started in `setUp`.
 * `tearDown` puts back the static flags and the login state the tests change, then stops the
 * server.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.bookcaseView.BookcaseSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.BookReadCount.CountController;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.PDFViewer.PDFViewerActivity;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BookcaseImportAndChecksTest {

	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Static flags keep their values between tests, so each one a test may turn on is reset.
		Config.isAutoLoginAtBookCaseEnabled = false;
		Config.loginAtBegin = false;
		Config.bookCountEnable = false;
		Config.dynamicBookAESKeyEnable = false;
		Config.isCheckBookVersionInBookcaseEnabled = false;
		GlobalSetting.meetingRoomID = null;
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void aBookAddressOrFileHandedOverByAnotherAppIsPutOnTheShelf() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		Config.SDCardRoot = Environment.getExternalStorageDirectory(); // the app's first start
		license(app);
		// The address is the app's URL scheme in front of the server's book URL. It must resolve
		// to `FliperBookCase`, which downloads the book into the app's external files folder.
		Intent address = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.urlSchemes + server.getBaseUrl() + "books/b1." + Config.FileExtension));
		assertEquals(FliperBookCase.class.getName(), app.getPackageManager().resolveActivity(address, 0).activityInfo.name);
		FliperBookCase bookcase = start(address);
		waitFor("b1", () -> ShadowToast.showedToast("b1 下載完成"));
		waitFor("b1 on the shelf", () -> names(covers(bookcase)).equals(Arrays.asList("Book One")));
		assertTrue(new File(app.getExternalFilesDir(""), "Sanmin/Sanmin/Books/b1/index.dat").isFile());

		File received = new File(app.getExternalCacheDir(), "b2." + Config.FileExtension);
		// A copy of the server's book file is opened by file URI with a generic MIME type; the
		// newly added book is listed first on the shelf.
		Files.copy(new File(server.getBooksFolder(), received.getName()).toPath(), received.toPath());
		Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(received), "application/octet-stream");
		assertEquals(FliperBookCase.class.getName(), app.getPackageManager().resolveActivity(file, 0).activityInfo.name);
		FliperBookCase again = start(file);
		waitFor("b2 on the shelf", () -> names(covers(again)).equals(Arrays.asList("Book Two", "Book One")));

		File pdf = new File(app.getExternalCacheDir(), "notes.pdf");
		// A minimal PDF is shelved under its file name without the extension, and clicking it
		// starts `PDFViewerActivity` with a path inside that book's own folder.
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
		FliperBookCase third = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
		waitFor("the PDF on the shelf", () -> names(covers(third)).contains("notes"));
		covers(third).get(names(covers(third)).indexOf("notes")).performClick();
		Intent viewer = shadowOf(third).getNextStartedActivity();
		assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getStringExtra("filePath").endsWith("Sanmin/Books/notes/notes.pdf"));
	}

	@Test
	public void zipArchivesInTheImportFolderAreOfferedAndTheChosenOnesImported() throws Exception {
		sell(server, "b1", "Book One", 1);
		MainActivity main = logIn("amy", "secret");
		license(main);
		buy(main, "b1");
		waitFor("b1", () -> ShadowToast.showedToast("b1 下載完成"));
		// The archives are made after b1 is downloaded, so the bookcase finds them when it opens
		// and offers both in a list.
		File zips = new File(Config.ZipRootDirectoryPath);
		for (String name : new String[] { "b2", "b3" }) {
			File book = TestBooks.makeBook(new File(app.getCacheDir(), name), "Book " + name, 1);
			TestBooks.zip(book, new File(zips, name + ".zip"));
		}

		FliperBookCase bookcase = openBookcase(main);
		AlertDialog offer = alert();
		assertEquals("請選擇要匯入的書", shadowOf(offer).getTitle().toString());
		assertEquals(2, offer.getListView().getCount());
		// The list order is not fixed, so the position of b3 is looked up before it is chosen.
		shadowOf(offer).clickOnItem("b3".equals(offer.getListView().getItemAtPosition(0).toString()) ? 0 : 1);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("b3 on the shelf", () -> names(covers(bookcase)).contains("Book b3"));
		// Only the chosen archive is imported and then deleted: the shelf holds b1 and b3, and
		// `b2.zip` stays.
		assertEquals(2, covers(bookcase).size());
		assertTrue(new File(zips, "b2.zip").exists() && !new File(zips, "b3.zip").exists());
	}

	@Test
	public void theBookcaseClosesWhenTheTrialIsOverOrTheLibraryValidationIsRefused() throws Exception {
		MainActivity main = logIn("amy", "secret");
		license(main);
		// With today's date as the trial date, the bookcase finishes at once and shows its toast.
		Config.tryBookCaseDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		FliperBookCase over = openBookcase(main);
		assertTrue(over.isFinishing());
		assertTrue(ShadowToast.showedToast("試用期已結束"));

		license(main);
		// Removing the stored `VALIDATION` entry makes the bookcase validate again. The refusal
		// dialog's button closes the activity once the looper runs, and no entry is stored back.
		main.getSharedPreferences(Config.sharedPreferenceName, 0).edit().remove("VALIDATION").commit();
		FliperBookCase unchecked = openBookcase(main);
		waitFor("the refusal", () -> alert() != null);
		AlertDialog refusal = alert();
		assertEquals("驗證失敗，無法使用本程式", shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(unchecked.isFinishing());
		assertFalse(main.getSharedPreferences(Config.sharedPreferenceName, 0).contains("VALIDATION"));
	}

	@Test
	public void theBooksOfAnotherAccountAreNotShown() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		// Bob's download of b1 happens first; after Amy logs in on the same device, her shelf
		// lists only her own b2.
		server.addAccount("bob", "pw", "Bob");
		MainActivity main = logIn("bob", "pw");
		license(main);
		buy(main, "b1");
		waitFor("b1", () -> ShadowToast.showedToast("b1 下載完成"));
		leave(openBookcase(main));

		main = logIn("amy", "secret");
		buy(main, "b2");
		waitFor("b2", () -> ShadowToast.showedToast("b2 下載完成"));
		assertEquals(Arrays.asList("Book Two"), names(covers(openBookcase(main))));
	}

	@Test
	public void withItsFlagTheBookcaseLogsInByItselfWithTheAccountInUse() {
		Config.isAutoLoginAtBookCaseEnabled = true;
		license(app);
		GlobalSetting.Account = "amy";
		GlobalSetting.PassWord = "secret";
		start(new Intent());
		waitFor("the login", () -> GlobalSetting.isLogIn);
		assertTrue(ShadowToast.showedToast("已登入"));
	}

	@Test
	public void withItsFlagTheBookcaseAsksForTheLoginFirst() {
		Config.loginAtBegin = true;
		license(app);
		// The first pass logs in over the network. Its last line removes the active network, so
		// the second pass must log in offline against the stored password.
		for (int time = 0; time < 2; time++) {
			start(new Intent());
			AlertDialog login = alert();
			assertEquals("登入", shadowOf(login).getTitle().toString());
			List<EditText> fields = new ArrayList<>();
			collect(login.getWindow().getDecorView(), EditText.class, fields);
			fields.get(0).setText("amy");
			fields.get(1).setText("secret");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the login", () -> GlobalSetting.isLogIn);
			assertEquals("amy", GlobalSetting.Account);
			// the password is kept only in a form that checks it, which the login without network does next
			String kept = app.getSharedPreferences(Config.sharedPreferenceName, 0).getString("Password", "");
			assertFalse(kept, kept.isEmpty() || kept.contains("secret"));
			// Clearing the flag makes the second pass wait for a fresh login.
			GlobalSetting.isLogIn = false;
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
	}

	@Test
	public void withItsFlagTheReadingCountsAreUploadedWhenTheBookcaseIsLeft() throws Exception {
		Config.bookCountEnable = true;
		MainActivity main = logIn("amy", "secret");
		license(main);
		// a reading the reader counted while the server could not be reached
		new CountController(main).saveBookToXML("b1", "2", "30");
		leave(openBookcase(main));
		// The stored reading is uploaded when the bookcase is left; the two numbers the server
		// records match the 2 and 30 saved above.
		waitFor("the upload", () -> server.getReadCount("amy", "b1")[0] == 2);
		assertEquals(30, server.getReadCount("amy", "b1")[1]);
	}

	@Test
	public void withItsFlagTheBookKeyIsFetchedFromItsService() {
		Config.dynamicBookAESKeyEnable = true;
		server.setBookKey("0123456789abcdef");
		server.addAccount("YOUR_UID", "YOUR_PASSWORD", "the app's key account"); // the account the app asks with
		license(app);
		start(new Intent());
		// The key the server serves is stored under `cipherKey` in the app's shared preferences.
		waitFor("the key", () -> app.getSharedPreferences(Config.sharedPreferenceName, 0).contains("cipherKey"));
		assertEquals("0123456789abcdef", app.getSharedPreferences(Config.sharedPreferenceName, 0).getString("cipherKey", ""));
	}
}
