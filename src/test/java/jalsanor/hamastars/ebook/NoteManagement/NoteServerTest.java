/*
 * Robolectric tests of note exchange with the app's own server: the folder screen
 * UploadNoteToServerActivity, a homework upload through UpLoader, and the note list reached by
 * signing in from the reader. setUp starts the stub server with amy, logs in, builds a three-page
 * book in folder b1, adds its bookcase row, opens it in the reader and pauses it. Tests drive the
 * screens and then check the server directly over HttpClient with the login token, using folders
 * and zipOf. tearDown logs out and stops the server.
 */
package jalsanor.hamastars.ebook.NoteManagement;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.CloudTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NoteServerTest {

	private AppServer server;
	private File book;
	/**
	 * Reader opened in setUp; UpLoader is built on its activity.
	 */
	private ActivityController<Main> reader;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		MainActivity main = logIn("amy", "secret");
		book = TestBooks.makeBook(new File(Config.BaseTargetDirectoryPath, "b1"), "Book One", 3);
		photoNote(book, 2);
		// the book's row as the bookcase keeps it for a book from the store, whose id is b1
		SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, new SellingBookData(7, "b1", Config.defaultBookCaseCategoryID,
				Config.defaultBookCaseCategoryType, "Book One", null, "2024/01/01 09:00:00", 0, "", "", "", book.getAbsolutePath(), "0",
				"amy", null, null, false, "Y", "N", "", "", ""));
		// The reader is opened and then paused, so the screens the tests start come up over a
		// paused reader.
		reader = openBook(main, book);
		reader.pause();
	}

	@After
	public void tearDown() {
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	/** The account's note folders and a folder's zip, asked of the server as the app asks. */
	private String folders() {
		// GET api/Drive with the Authorization header; the tests compare the body with a JSON
		// array of folder names in creation order, such as ["Lesson 1"].
		return new HttpClient(Config.HOST_URL + "api/Drive", token()).getResult();
	}

	private byte[] zipOf(String folder) throws Exception {
		// getResult(true, path) writes the response into this temp file, and its bytes are then
		// compared byte for byte with what was sent.
		File zip = File.createTempFile("note", ".zip");
		new HttpClient(Config.HOST_URL + "api/Drive/download?name=" + folder, token()).getResult(true, zip.getPath());
		return Files.readAllBytes(zip.toPath());
	}

	/**
	 * Built fresh on each call from GlobalSetting.loginToken, so it carries the token from the
	 * login in setUp.
	 */
	private static HashMap<String, String> token() {
		HashMap<String, String> header = new HashMap<>();
		header.put("Authorization", GlobalSetting.loginToken);
		return header;
	}

	private static UploadNoteToServerActivity start(boolean upload, File zip) {
		// isUpload picks upload or download mode; folderName is fixed to Lesson 1. zipFilePath is
		// added only for a non-null zip, so the download and folder tests start with no file.
		Intent intent = new Intent().putExtra("isUpload", upload).putExtra("folderName", "Lesson 1").putExtra("isXml", true);
		if (zip != null)
			intent.putExtra("zipFilePath", zip.getPath());
		return Robolectric.buildActivity(UploadNoteToServerActivity.class, intent).setup().get();
	}

	private static View button(Activity screen, int index) {
		// The buttons are found by position: the third child of the first child of the content's
		// root. By the tests, index 0 is the upload or download action and index 1 makes a folder,
		// so a layout change breaks these lookups.
		ViewGroup main = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return ((ViewGroup) ((ViewGroup) main.getChildAt(0)).getChildAt(2)).getChildAt(index);
	}

	private static void waitForRow(Activity screen, String name) {
		// Searches the whole window, so rows in any part of the screen count.
		waitFor(name + " in the list", () -> row(screen.getWindow().getDecorView(), name) != null);
	}

	@Test
	public void uploadsTheNoteZipIntoAFolderTheUserMakes() throws Exception {
		// The note's directory is zipped into upload.zip inside the book, and its bytes are kept
		// to compare with the server's copy.
		File zip = TestBooks.zip(new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID), new File(book, "upload.zip"));
		byte[] sent = Files.readAllBytes(zip.toPath());
		UploadNoteToServerActivity screen = start(true, zip);
		// The list is taken as loaded once no progress dialog is showing, or once none was ever
		// made.
		waitFor("the list", () -> GlobalSetting.progressDialog == null || !GlobalSetting.progressDialog.isShowing());
		// Pressing upload before a folder is chosen is refused with a titled dialog, which the
		// neutral button closes.
		button(screen, 0).performClick();
		assertEquals("請選擇資料夾", String.valueOf(shadowOf(dialog("the refusal")).getTitle()));
		answer("the refusal", AlertDialog.BUTTON_NEUTRAL);

		button(screen, 1).performClick();
		type("the folder name", "Lesson 1");
		waitForRow(screen, "Lesson 1");
		// No row is tapped: the folder just made is the target of the upload.
		button(screen, 0).performClick();
		waitFor("the upload", () -> screen.isFinishing());
		assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
		// The zip is removed after a successful upload.
		assertFalse(zip.exists());
		assertEquals("[\"Lesson 1\"]", folders());
		assertArrayEquals(sent, zipOf("Lesson 1"));
	}

	/** The note sent as homework (ToolBarButtonClickFunction.markHomeworkButton), named by its title. */
	private void uploadHomework(String title) throws Exception {
		// A known note dictionary is written first, so the download test can compare it with what
		// comes back.
		Files.write(new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID + "/userCreateObjectDictionary.xml").toPath(),
				noteXml(0).getBytes(StandardCharsets.UTF_8));
		UpLoader upLoader = new UpLoader(reader.get());
		upLoader.setUploadName(title);
		// The upload is named by title and takes the local note source; the success toast marks
		// its end.
		upLoader.uploadNoteFile(GlobalSetting.NoteSource.local);
		waitFor("the homework upload", () -> "上傳成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadsTheHomeworkUploadIntoTheBook() throws Exception {
		uploadHomework("Homework 1");
		// The local dictionary is deleted, so the one found later can only have come from the
		// download.
		new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID + "/userCreateObjectDictionary.xml").delete();

		UploadNoteToServerActivity screen = start(false, null);
		waitForRow(screen, "Homework 1");
		row(screen.getWindow().getDecorView(), "Homework 1").performClick();
		button(screen, 0).performClick();
		// The confirmation warns that existing note data will be removed before the import.
		assertEquals("現有筆記資料將會移除，是否匯入？", message(dialog("the confirmation")));
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		waitFor("the import", () -> screen.isFinishing());
		assertEquals(noteXml(0), new String(Files.readAllBytes(new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID
				+ "/userCreateObjectDictionary.xml").toPath()), StandardCharsets.UTF_8));
		// After the import the download zip is gone, and the screen has started an activity with
		// the reloadNote command.
		assertFalse(new File(book, "download.zip").exists());
		assertEquals("reloadNote", shadowOf(screen).getNextStartedActivity().getStringExtra("command"));
	}

	@Test
	public void makesAFolderWithTheDefaultNameWhenNoneIsTypedAndDeletesFolders() throws Exception {
		UploadNoteToServerActivity screen = start(true, null);
		button(screen, 1).performClick();
		// An empty name still makes a folder, under the default name 新資料夾.
		type("the folder name", "");
		waitForRow(screen, "新資料夾");
		button(screen, 1).performClick();
		type("the folder name", "Lesson 1");
		waitForRow(screen, "Lesson 1");
		assertEquals("[\"新資料夾\",\"Lesson 1\"]", folders());

		// A long press asks to delete, with a title that names the folder.
		row(screen.getWindow().getDecorView(), "新資料夾").performLongClick();
		assertEquals("是否要刪除「新資料夾」?", String.valueOf(shadowOf(dialog("the deletion")).getTitle()));
		answer("the deletion", AlertDialog.BUTTON_POSITIVE);
		waitFor("the folder gone", () -> row(screen.getWindow().getDecorView(), "新資料夾") == null);
		assertEquals("[\"Lesson 1\"]", folders());
	}

	/** With folders "Lesson" and "Lesson&1", deleting "Lesson&1" by a long press leaves "Lesson" on the server. */
	@Test
	public void deletesOnlyTheFolderWhoseNameHasAnAmpersand() throws Exception {
		UploadNoteToServerActivity screen = start(true, null);
		// Both folders are made in this order, and each is awaited before the next.
		for (String name : new String[] { "Lesson", "Lesson&1" }) {
			button(screen, 1).performClick();
			type("the folder name", name);
			waitForRow(screen, name);
		}
		View list = screen.getWindow().getDecorView();
		row(list, "Lesson&1").performLongClick();
		answer("the deletion", AlertDialog.BUTTON_POSITIVE);
		waitFor("the list refreshed", () -> row(list, "Lesson") == null || row(list, "Lesson&1") == null);
		// Only Lesson&1 went; the folder named Lesson is still on the server.
		assertEquals("[\"Lesson\"]", folders());
	}

	/** Signs in to the note list as Controller.startAuthentication asks. */
	private void signInToNoteList(String password) {
		// startAuthentication(null, true) shows a sign-in dialog; its first text field takes the
		// user name and its second the password.
		Main.controller.startAuthentication(null, true);
		AlertDialog dialog = dialog("the sign-in");
		List<EditText> fields = new ArrayList<>();
		collect(shadowOf(dialog).getView(), EditText.class, fields);
		fields.get(0).setText("amy");
		fields.get(1).setText(password);
		answer("the sign-in", AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theSoapNoteListOfTheBookOpensInTheReaderAndItsNoteIsDownloaded() throws Exception {
		uploadHomework("Homework 1");
		signInToNoteList("wrong");
		// A wrong password is refused with the loginerror string as the dialog title.
		assertEquals(Config.StringsDic.get("loginerror"), String.valueOf(shadowOf(dialog("the refusal")).getTitle()));
		answer("the refusal", AlertDialog.BUTTON_POSITIVE);

		signInToNoteList("secret");
		AlertDialog list = dialog("the note list");
		// The list offers the one homework uploaded above.
		assertArrayEquals(new CharSequence[] { "Homework 1" }, shadowOf(list).getItems());
		shadowOf(list).clickOnItem(0);
		waitFor("the note", () -> "筆記下載完成".equals(ShadowToast.getTextOfLatestToast()));
		// The picked note is saved in the book under downloadSaveFileFileName with an .xml suffix,
		// and it matches the uploaded dictionary.
		assertEquals(noteXml(0), new String(Files.readAllBytes(new File(book, Config.downloadSaveFileFileName + ".xml").toPath()), StandardCharsets.UTF_8));
		assertEquals(GlobalSetting.NoteSource.download, Main.controller.noteSource);
		// The controller now reads from the download source, and page "0" of the download table
		// lists photo1.png.
		assertEquals("photo1.png", Main.controller.downloadSaveHashtable.get("0").get(0).get("XFileName"));
	}
}
