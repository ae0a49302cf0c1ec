package jalsanor.hamastars.ebook.Dropbox;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.CloudTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import stubs.server.DropboxServer;
import stubs.server.LocalDropboxRequestor;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DropboxNotesTest {

	private AppServer server;
	private DropboxServer dropbox;
	private File dropboxFolder;
	private File book;
	private ActivityController<Main> reader;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.addAccount("amy", "secret", "Amy Chen");
		AppTestSupport.grantPermissions();
		dropboxFolder = Files.createTempDirectory("dropbox").toFile();
		dropbox = new DropboxServer(dropboxFolder).start(0);
		MainActivity main = logIn("amy", "secret");
		// the account bound from the bookcase (CloudBindingTest binds it through the sign-in page)
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("dropboxAccessToken", "sl.token1").commit();
		LocalDropboxRequestor.install(dropbox.getBaseUrl(), "sl.token1");
		book = TestBooks.makeBook(new File(Config.BaseTargetDirectoryPath, "b1"), "Book One", 3);
		// on the last page, which the reader has not laid out when the button is pressed
		photoNote(book, 2);
		// an edition whose toolbar has the note upload button (筆記上傳) too
		ReaderTestSupport.addButtons("83");
		reader = openBook(main, book);
	}


	@After
	public void tearDown() {
		ReaderTestSupport.close();
		GlobalSetting.isLogIn = false;
		dropbox.stop();
		server.stop();
	}

	private static View button(DropboxActivity screen, int index) {
		ViewGroup base = (ViewGroup) screen.dropboxFileListView.getChildAt(0);
		return ((ViewGroup) base.getChildAt(3)).getChildAt(index);
	}

	private static void waitForRow(DropboxActivity screen, String name) {
		waitFor(name + " in the list", () -> row(screen.dropboxFileListView, name) != null);
	}

	@Test
	public void uploadsTheAttachmentsIntoAFolderCleaningItsOtherFiles() throws Exception {
		new File(dropboxFolder, "Old/sub").mkdirs();
		Files.write(new File(dropboxFolder, "Old/old.png").toPath(), new byte[] { 1 });
		Files.write(new File(dropboxFolder, "Old/userCreateObjectDictionary.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
		Intent upload = pressToolbar(reader, "附檔上傳");
		assertEquals(1, upload.getStringArrayListExtra("zipFileList").size());
		File copy = new File(upload.getStringArrayListExtra("zipFileList").get(0));
		assertEquals(new File(book, "photo1.png"), copy);
		DropboxUploadActivity screen = Robolectric.buildActivity(DropboxUploadActivity.class, upload).setup().get();
		waitForRow(screen, "Old");

		button(screen, 0).performClick();
		assertEquals("不可上傳檔案至根目錄", message(dialog("the refusal")));
		answer("the refusal", AlertDialog.BUTTON_NEUTRAL);

		row(screen.dropboxFileListView, "Old").performClick();
		waitForRow(screen, "old.png");
		button(screen, 0).performClick();
		assertEquals("上傳時會將當前資料夾「Old」內的所有非筆記檔清除，是否上傳?", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 1\n失敗檔案數: 0", message(dialog("the summary")));
		assertArrayEquals(new String[] { "photo1.png", "userCreateObjectDictionary.xml" }, names(new File(dropboxFolder, "Old")));
		assertArrayEquals(Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()), Files.readAllBytes(new File(dropboxFolder, "Old/photo1.png").toPath()));
		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertFalse(copy.exists());
	}

	@Test
	public void uploadsTheNoteReplacingTheNotesOfTheFolder() throws Exception {
		new File(dropboxFolder, "Old").mkdirs();
		Files.write(new File(dropboxFolder, "Old/old.png").toPath(), new byte[] { 1 });
		Files.write(new File(dropboxFolder, "Old/userCreateObjectDictionary.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
		Intent upload = pressToolbar(reader, "筆記上傳");
		File note = new File(upload.getStringArrayListExtra("zipFileList").get(0));
		assertEquals(new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml"), note);
		DropboxUploadActivity screen = Robolectric.buildActivity(DropboxUploadActivity.class, upload).setup().get();
		waitForRow(screen, "Old");
		row(screen.dropboxFileListView, "Old").performClick();
		waitForRow(screen, "old.png");
		button(screen, 0).performClick();
		assertEquals("上傳時會將當前資料夾「Old」內的筆記檔替換掉，是否上傳?", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 1\n失敗檔案數: 0", message(dialog("the summary")));
		assertArrayEquals(new String[] { "old.png", "userCreateObjectDictionary.xml" }, names(new File(dropboxFolder, "Old")));
		assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(new File(dropboxFolder, "Old/userCreateObjectDictionary.xml").toPath()));
		assertTrue(note.exists());
	}

	@Test
	public void downloadsAFolderIntoTheBookAndTheReaderReopensWithIt() throws Exception {
		new File(dropboxFolder, "Notes").mkdirs();
		Files.write(new File(dropboxFolder, "Notes/userCreateObjectDictionary.xml").toPath(), noteXml(0).getBytes(StandardCharsets.UTF_8));
		TestBooks.picture(new File(dropboxFolder, "Notes/photo1.png"), 0xff0000ff);
		DropboxDownloadActivity screen = Robolectric.buildActivity(DropboxDownloadActivity.class, pressToolbar(reader, "下載")).setup().get();
		waitForRow(screen, "Notes");
		row(screen.dropboxFileListView, "Notes").performClick();
		waitForRow(screen, "photo1.png");
		button(screen, 0).performClick();
		assertEquals("現有筆記資料將會移除，並匯入「Notes」的資料，是否匯入？", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 2\n失敗檔案數: 0", message(dialog("the summary")));
		File note = new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml");
		assertEquals(noteXml(0), new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(Files.readAllBytes(new File(dropboxFolder, "Notes/photo1.png").toPath()), Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()));
		assertEquals(0, new File(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath + "/Download").list().length);

		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		Intent reload = shadowOf(screen).getNextStartedActivity();
		assertEquals("reloadNote", reload.getStringExtra("command"));
		Object before = Main.controller;
		reader.newIntent(reload);
		waitFor("the book again", () -> Main.controller != before && Main.controller.localSaveHashtable != null && Main.controller.localSaveHashtable.containsKey("0"));
		assertEquals("photo1.png", Main.controller.localSaveHashtable.get("0").get(0).get("XFileName"));
	}

	@Test
	public void makesFoldersButNoneWithoutANameAndDeletesFoldersAndFiles() throws Exception {
		new File(dropboxFolder, "Old").mkdirs();
		Files.write(new File(dropboxFolder, "junk.txt").toPath(), new byte[] { 1 });
		Intent upload = pressToolbar(reader, "附檔上傳");
		DropboxUploadActivity screen = Robolectric.buildActivity(DropboxUploadActivity.class, upload).setup().get();
		waitForRow(screen, "junk.txt");

		button(screen, 1).performClick();
		assertEquals(upload.getStringExtra("folderName"), find(shadowOf(dialog("the folder name")).getView(), android.widget.EditText.class).getText().toString());
		type("the folder name", "");
		button(screen, 1).performClick();
		type("the folder name", "Lesson 1");
		waitForRow(screen, "Lesson 1");
		assertArrayEquals(new String[] { "Lesson 1", "Old", "junk.txt" }, names(dropboxFolder));

		for (String name : new String[] { "junk.txt", "Old" }) {
			row(screen.dropboxFileListView, name).performLongClick();
			assertEquals("是否要刪除「" + name + "」?", String.valueOf(shadowOf(dialog("the deletion")).getTitle()));
			answer("the deletion", AlertDialog.BUTTON_POSITIVE);
			waitFor(name + " gone", () -> row(screen.dropboxFileListView, name) == null);
		}
		assertArrayEquals(new String[] { "Lesson 1" }, names(dropboxFolder));
	}
}
