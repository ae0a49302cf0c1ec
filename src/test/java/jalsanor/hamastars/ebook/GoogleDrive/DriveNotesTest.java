package jalsanor.hamastars.ebook.GoogleDrive;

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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import stubs.server.DriveServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DriveNotesTest {

	private static final String EMAIL = "amy@example.com";

	private AppServer server;
	private DriveServer drive;
	private File driveFolder;
	private File book;
	private ActivityController<Main> reader;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.addAccount("amy", "secret", "Amy Chen");
		AppTestSupport.grantPermissions();
		driveFolder = Files.createTempDirectory("drive").toFile();
		drive = new DriveServer(driveFolder).start(0);
		System.setProperty("sanmin.drive", drive.getBaseUrl());
		MainActivity main = logIn("amy", "secret");
		// the account bound from the bookcase (CloudBindingTest binds it through the sign-in screens)
		GoogleSignIn.getClient(main, GoogleSignInOptions.DEFAULT_SIGN_IN);
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, EMAIL));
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
		System.clearProperty("sanmin.drive");
		drive.stop();
		server.stop();
	}

	/** Starts the Drive screen and answers its sign-in with the bound account. */
	private <T extends GoogleAccountBasedActivity> T start(Class<T> type, Intent intent) {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, EMAIL));
		return screen;
	}

	private static View button(GoogleAccountBasedActivity screen, int index) {
		ViewGroup base = (ViewGroup) screen.driveFileListView.getChildAt(0);
		return ((ViewGroup) base.getChildAt(3)).getChildAt(index);
	}

	private static void waitForRow(GoogleAccountBasedActivity screen, String name) {
		waitFor(name + " in the list", () -> row(screen.driveFileListView, name) != null);
	}

	@Test
	public void uploadsTheAttachmentsIntoAFolderCleaningItsOtherFiles() throws Exception {
		new File(driveFolder, "Old/sub").mkdirs();
		Files.write(new File(driveFolder, "Old/old.png").toPath(), new byte[] { 1 });
		Files.write(new File(driveFolder, "Old/userCreateObjectDictionary.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
		Intent upload = pressToolbar(reader, "附檔上傳");
		File copy = new File(upload.getStringArrayListExtra("zipFileList").get(0));
		UploadNoteActivity screen = start(UploadNoteActivity.class, upload);
		waitForRow(screen, "Old");

		button(screen, 0).performClick();
		assertEquals("不可上傳檔案至根目錄", message(dialog("the refusal")));
		answer("the refusal", AlertDialog.BUTTON_NEUTRAL);

		row(screen.driveFileListView, "Old").performClick();
		waitForRow(screen, "old.png");
		button(screen, 0).performClick();
		assertEquals("上傳時會將當前資料夾「Old」內的所有非筆記檔清除，是否上傳?", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 1\n失敗檔案數: 0", message(dialog("the summary")));
		assertArrayEquals(new String[] { "photo1.png", "userCreateObjectDictionary.xml" }, names(new File(driveFolder, "Old")));
		assertArrayEquals(Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()), Files.readAllBytes(new File(driveFolder, "Old/photo1.png").toPath()));
		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertFalse(copy.exists());
	}

	@Test
	public void uploadsTheNoteReplacingTheNotesOfTheFolder() throws Exception {
		new File(driveFolder, "Old").mkdirs();
		Files.write(new File(driveFolder, "Old/old.png").toPath(), new byte[] { 1 });
		Files.write(new File(driveFolder, "Old/userCreateObjectDictionary.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
		Intent upload = pressToolbar(reader, "筆記上傳");
		File note = new File(upload.getStringArrayListExtra("zipFileList").get(0));
		assertEquals(new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml"), note);
		UploadNoteActivity screen = start(UploadNoteActivity.class, upload);
		waitForRow(screen, "Old");
		row(screen.driveFileListView, "Old").performClick();
		waitForRow(screen, "old.png");
		button(screen, 0).performClick();
		assertEquals("上傳時會將當前資料夾「Old」內的筆記檔替換掉，是否上傳?", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 1\n失敗檔案數: 0", message(dialog("the summary")));
		assertArrayEquals(new String[] { "old.png", "userCreateObjectDictionary.xml" }, names(new File(driveFolder, "Old")));
		assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(new File(driveFolder, "Old/userCreateObjectDictionary.xml").toPath()));
		assertTrue(note.exists());
	}

	@Test
	public void downloadsAFolderIntoTheBookAndTheReaderReopensWithIt() throws Exception {
		new File(driveFolder, "Notes").mkdirs();
		Files.write(new File(driveFolder, "Notes/userCreateObjectDictionary.xml").toPath(), noteXml(0).getBytes(StandardCharsets.UTF_8));
		TestBooks.picture(new File(driveFolder, "Notes/photo1.png"), 0xff0000ff);
		DownloadNoteActivity screen = start(DownloadNoteActivity.class, pressToolbar(reader, "下載"));
		waitForRow(screen, "Notes");
		row(screen.driveFileListView, "Notes").performClick();
		waitForRow(screen, "photo1.png");
		button(screen, 0).performClick();
		assertEquals("現有筆記資料將會移除，並匯入「Notes」的資料，是否匯入？", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		assertEquals("成功檔案數: 2\n失敗檔案數: 0", message(dialog("the summary")));
		File note = new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml");
		assertEquals(noteXml(0), new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(Files.readAllBytes(new File(driveFolder, "Notes/photo1.png").toPath()), Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()));

		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		Intent reload = shadowOf(screen).getNextStartedActivity();
		assertEquals("reloadNote", reload.getStringExtra("command"));
		Object before = Main.controller;
		reader.newIntent(reload);
		waitFor("the book again", () -> Main.controller != before && Main.controller.localSaveHashtable != null
				&& Main.controller.localSaveHashtable.containsKey("0"));
		assertEquals("photo1.png", Main.controller.localSaveHashtable.get("0").get(0).get("XFileName"));
	}

	@Test
	public void makesAndOpensFoldersButNoneWithoutANameAndDeletesFoldersAndFiles() throws Exception {
		new File(driveFolder, "Old").mkdirs();
		Files.write(new File(driveFolder, "junk.txt").toPath(), new byte[] { 1 });
		Intent upload = pressToolbar(reader, "附檔上傳");
		UploadNoteActivity screen = start(UploadNoteActivity.class, upload);
		waitForRow(screen, "junk.txt");

		button(screen, 1).performClick();
		assertEquals(upload.getStringExtra("folderName"), find(shadowOf(dialog("the folder name")).getView(), EditText.class).getText().toString());
		type("the folder name", "");
		button(screen, 1).performClick();
		type("the folder name", "Lesson 1");
		// the new folder is opened; back at the top the user stays there
		waitFor("Lesson 1 open", () -> row(screen.driveFileListView, "》Lesson 1") != null && row(screen.driveFileListView, "junk.txt") == null);
		row(screen.driveFileListView, "我的雲端硬碟").performClick();
		waitForRow(screen, "junk.txt");
		assertArrayEquals(new String[] { "Lesson 1", "Old", "junk.txt" }, names(driveFolder));

		for (String name : new String[] { "junk.txt", "Old" }) {
			row(screen.driveFileListView, name).performLongClick();
			assertEquals("是否要刪除「" + name + "」?", String.valueOf(shadowOf(dialog("the deletion")).getTitle()));
			answer("the deletion", AlertDialog.BUTTON_POSITIVE);
			waitFor(name + " gone", () -> row(screen.driveFileListView, name) == null);
		}
		assertArrayEquals(new String[] { "Lesson 1" }, names(driveFolder));
		button(screen, 1).performClick();
		type("the folder name", "Lesson 2");
		waitFor("Lesson 2 open", () -> row(screen.driveFileListView, "》Lesson 2") != null);
		assertArrayEquals(new String[] { "Lesson 1", "Lesson 2" }, names(driveFolder));
	}
}
