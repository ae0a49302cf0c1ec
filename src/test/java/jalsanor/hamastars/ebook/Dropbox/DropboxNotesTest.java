/*
 * Runs the shared NoteCloud note scenarios against Dropbox screens, backed by a local
 * DropboxServer that serves the NoteCloud's temporary folder. Setup starts the app server with
 * Amy's account, builds the NoteCloud for the Dropbox upload and download screens, starts the
 * server on that folder and logs in. It then stores the access token and gives the same token to
 * LocalDropboxRequestor, and opens a book with a photo note. Each test calls one scenario, and
 * teardown closes the reader and stops both servers.
 */
package jalsanor.hamastars.ebook.Dropbox;

import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.CloudTestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.CloudTestSupport.NoteCloud;
import jalsanor.hamastars.ebook.ReaderTestSupport;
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
	/**
	 * Typed to DropboxActivity so the list function can read dropboxFileListView from the upload
	 * screen and the download screen alike.
	 */
	private NoteCloud<DropboxActivity> cloud;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		cloud = new NoteCloud<>("dropbox", DropboxUploadActivity.class, DropboxDownloadActivity.class, screen -> screen.dropboxFileListView);
		// The server serves the NoteCloud's folder, so files the scenarios write there are what
		// the screens list; the requestor below takes its URL from this server instead of a fixed
		// port.
		dropbox = new DropboxServer(cloud.folder).start(0);
		MainActivity main = logIn("amy", "secret");
		// the account bound from the bookcase (CloudBindingTest binds it through the sign-in page)
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("dropboxAccessToken", "sl.token1").commit();
		LocalDropboxRequestor.install(dropbox.getBaseUrl(), "sl.token1");
		// Needs the logged-in MainActivity, so it comes after the login and the token setup.
		cloud.openNoteBook(main);
	}


	@After
	public void tearDown() {
		ReaderTestSupport.close();
		// GlobalSetting.isLogIn is static and would otherwise carry the login into the next test.
		GlobalSetting.isLogIn = false;
		dropbox.stop();
		server.stop();
	}

	@Test
	public void uploadsTheAttachmentsIntoAFolderCleaningItsOtherFiles() throws Exception {
		Intent upload = cloud.attachmentsUpload();
		// The attachments upload hands over exactly one file: the copy photo1.png in the book
		// folder, which uploadsTheAttachments later checks is deleted.
		assertEquals(1, upload.getStringArrayListExtra("zipFileList").size());
		assertEquals(new File(cloud.book, "photo1.png"), new File(upload.getStringArrayListExtra("zipFileList").get(0)));
		cloud.uploadsTheAttachments(upload);
	}

	@Test
	public void uploadsTheNoteReplacingTheNotesOfTheFolder() throws Exception {
		cloud.uploadsTheNote();
	}

	@Test
	public void downloadsAFolderIntoTheBookAndTheReaderReopensWithIt() throws Exception {
		DropboxActivity screen = cloud.downloadsTheFolder();
		// Once the download has finished, nothing is left in the Download folder under
		// ModifyRootDirectoryPath.
		assertEquals(0, new File(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath + "/Download").list().length);

		// Closing the summary finishes the screen, which is what makes it start the reload intent
		// that reopensWithTheNote reads.
		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		cloud.reopensWithTheNote(screen);
	}

	@Test
	public void makesFoldersButNoneWithoutANameAndDeletesFoldersAndFiles() throws Exception {
		DropboxActivity screen = cloud.makesLesson1();
		// The new folder may not be listed yet when makesLesson1 returns, so its row is awaited
		// before the deletions begin.
		cloud.waitForRow(screen, "Lesson 1");
		cloud.deletesAllButLesson1(screen);
	}
}
