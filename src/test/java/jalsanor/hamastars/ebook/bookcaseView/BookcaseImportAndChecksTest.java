package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.bookcaseView.BookcaseSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class BookcaseImportAndChecksTest {

	private AppServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.addAccount("amy", "secret", "Amy Chen");
		AppTestSupport.grantPermissions();
		reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void aBookAddressOrFileHandedOverByAnotherAppIsPutOnTheShelf() throws Exception {
		sell(server, "b1", "Book One", 1);
		sell(server, "b2", "Book Two", 1);
		Config.SDCardRoot = Environment.getExternalStorageDirectory(); // the app's first start
		license(app);
		Intent address = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.urlSchemes + server.getBaseUrl() + "books/b1." + Config.FileExtension));
		assertEquals(FliperBookCase.class.getName(), app.getPackageManager().resolveActivity(address, 0).activityInfo.name);
		FliperBookCase bookcase = start(address);
		waitFor("b1", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("b1 下載完成"));
		waitFor("b1 on the shelf", () -> names(covers(bookcase)).equals(Arrays.asList("Book One")));
		assertTrue(new File(app.getExternalFilesDir(""), "Sanmin/Sanmin/Books/b1/index.dat").isFile());

		File received = new File(app.getExternalCacheDir(), "b2." + Config.FileExtension);
		java.nio.file.Files.copy(new File(server.getBooksFolder(), received.getName()).toPath(), received.toPath());
		Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(received), "application/octet-stream");
		assertEquals(FliperBookCase.class.getName(), app.getPackageManager().resolveActivity(file, 0).activityInfo.name);
		FliperBookCase again = start(file);
		waitFor("b2 on the shelf", () -> names(covers(again)).equals(Arrays.asList("Book Two", "Book One")));
	}

	@Test
	public void zipArchivesInTheImportFolderAreOfferedAndTheChosenOnesImported() throws Exception {
		sell(server, "b1", "Book One", 1);
		wellero.sanmin.activity.MainActivity main = logIn("amy", "secret");
		license(main);
		buy(main, "b1");
		waitFor("b1", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("b1 下載完成"));
		File zips = new File(Config.ZipRootDirectoryPath);
		for (String name : new String[] { "b2", "b3" }) {
			File book = jalsanor.hamastars.ebook.TestBooks.makeBook(new File(app.getCacheDir(), name), "Book " + name, 1);
			jalsanor.hamastars.ebook.TestBooks.zip(book, new File(zips, name + ".zip"));
		}

		FliperBookCase bookcase = openBookcase(main);
		android.app.AlertDialog offer = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)).findFirst().get();
		assertEquals("請選擇要匯入的書", org.robolectric.Shadows.shadowOf(offer).getTitle().toString());
		assertEquals(2, offer.getListView().getCount());
		org.robolectric.Shadows.shadowOf(offer).clickOnItem("b3".equals(offer.getListView().getItemAtPosition(0).toString()) ? 0 : 1);
		offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("b3 on the shelf", () -> names(covers(bookcase)).contains("Book b3"));
		assertEquals(2, covers(bookcase).size());
		assertTrue(new File(zips, "b2.zip").exists() && !new File(zips, "b3.zip").exists());
	}

	static List<String> names(List<ImageView> covers) {
		List<String> list = new java.util.ArrayList<>();
		for (ImageView cover : covers)
			list.add(name(cover));
		return list;
	}
}
