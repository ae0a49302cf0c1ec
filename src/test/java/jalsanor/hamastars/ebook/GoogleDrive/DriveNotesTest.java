/*
 * Robolectric tests run the Drive note screens against a local app server stub and a Drive stub.
 * setUp starts both stubs, publishes the Drive stub's address as a system property, logs in, binds
 * the account and opens the note book. A NoteCloud subclass carries the steps these tests share
 * with the other cloud tests, and it signs in every screen it starts. tearDown closes the reader,
 * logs out, clears the property and stops the Drive stub and then the app server.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.CloudTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import stubs.server.DriveServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DriveNotesTest {

	private static final String EMAIL = "amy@example.com";

	private AppServer server;
	private DriveServer drive;
	/**
	 * Shared scenario helper, built with the upload and download screen classes and a function
	 * that picks each screen's file list; its folder is the storage the Drive stub serves.
	 */
	private NoteCloud<GoogleAccountBasedActivity> cloud;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		// The override wraps every screen that cloud launches in signedIn, so each helper meets a
		// screen that already holds the account.
		cloud = new NoteCloud<GoogleAccountBasedActivity>("drive", UploadNoteActivity.class, DownloadNoteActivity.class,
				screen -> screen.driveFileListView) {
			/** Starts the Drive screen and answers its sign-in with the bound account. */
			@Override
			protected GoogleAccountBasedActivity start(Class<? extends GoogleAccountBasedActivity> type, Intent intent) {
				return signedIn(super.start(type, intent));
			}
		};
		// The stub is built over cloud.folder, so files the screens upload land there and the
		// assertions read them back from that folder.
		drive = new DriveServer(cloud.folder).start(0);
		// Set before any screen opens; tearDown clears it so one test's server address does not
		// carry into the next.
		System.setProperty("sanmin.drive", drive.getBaseUrl());
		MainActivity main = logIn("amy", "secret");
		// the account bound from the bookcase (CloudBindingTest binds it through the sign-in screens)
		GoogleSignIn.getClient(main, GoogleSignInOptions.DEFAULT_SIGN_IN);
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, EMAIL));
		cloud.openNoteBook(main);
	}


	/** Answers the screen's sign-in with the bound account. */
	private static GoogleAccountBasedActivity signedIn(GoogleAccountBasedActivity screen) {
		// The screen asks for an account by starting an activity for result; the test takes that
		// request and answers RESULT_OK with EMAIL, as if the user had picked the bound account.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, EMAIL));
		return screen;
	}

	@After
	public void tearDown() {
		ReaderTestSupport.close();
		GlobalSetting.isLogIn = false;
		System.clearProperty("sanmin.drive");
		drive.stop();
		server.stop();
	}

	@Test
	public void uploadsTheAttachmentsIntoAFolderCleaningItsOtherFiles() throws Exception {
		cloud.uploadsTheAttachments(cloud.attachmentsUpload());
	}

	/** Uploads the attachments with a voice memo among them: the picture goes up and the summary counts the memo as failed. */
	@Test
	public void uploadsTheAttachmentsCountingAVoiceMemoAsFailed() throws Exception {
		Intent upload = cloud.attachmentsUpload();
		File memo = new File(cloud.book, "memo1.mp3");
		Files.write(memo.toPath(), new byte[] { 1, 2, 3 });
		// The memo path is appended to the list of files to send and written back, so the intent
		// the screen gets carries the extended list.
		ArrayList<String> files = upload.getStringArrayListExtra("zipFileList");
		files.add(memo.getAbsolutePath());
		upload.putStringArrayListExtra("zipFileList", files);
		// The screen is built here rather than through cloud, so signedIn has to be applied by
		// hand.
		GoogleAccountBasedActivity screen = signedIn(Robolectric.buildActivity(UploadNoteActivity.class, upload).setup().get());
		cloud.waitForRow(screen, "Old");
		// Opening folder Old shows its old.png, which the upload is expected to clear away.
		row(screen.driveFileListView, "Old").performClick();
		cloud.waitForRow(screen, "old.png");
		cloud.button(screen, 0).performClick();
		answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
		// One file went up and the memo was counted as a failure.
		assertEquals("成功檔案數: 1\n失敗檔案數: 1", message(dialog("the summary")));
		// Old now holds only the picture and the note dictionary: old.png is gone and no memo was
		// stored.
		assertArrayEquals(new String[] { "photo1.png", "userCreateObjectDictionary.xml" }, names(new File(cloud.folder, "Old")));
	}

	@Test
	public void uploadsTheNoteReplacingTheNotesOfTheFolder() throws Exception {
		cloud.uploadsTheNote();
	}

	@Test
	public void downloadsAFolderIntoTheBookAndTheReaderReopensWithIt() throws Exception {
		GoogleAccountBasedActivity screen = cloud.downloadsTheFolder();

		// The summary is dismissed before the reader is checked for the downloaded note.
		answer("the summary", AlertDialog.BUTTON_POSITIVE);
		cloud.reopensWithTheNote(screen);
	}

	@Test
	public void makesAndOpensFoldersButNoneWithoutANameAndDeletesFoldersAndFiles() throws Exception {
		GoogleAccountBasedActivity screen = cloud.makesLesson1();
		// the new folder is opened; back at the top the user stays there
		waitFor("Lesson 1 open", () -> row(screen.driveFileListView, "》Lesson 1") != null && row(screen.driveFileListView, "junk.txt") == null);
		// Tapping the top row leaves the new folder, and junk.txt at the top level shows again.
		row(screen.driveFileListView, "我的雲端硬碟").performClick();
		cloud.waitForRow(screen, "junk.txt");
		cloud.deletesAllButLesson1(screen);
		// Button 1 makes a folder; the name is typed into the dialog that follows.
		cloud.button(screen, 1).performClick();
		type("the folder name", "Lesson 2");
		waitFor("Lesson 2 open", () -> row(screen.driveFileListView, "》Lesson 2") != null);
		// Only the two lessons remain in the Drive storage after the deletions.
		assertArrayEquals(new String[] { "Lesson 1", "Lesson 2" }, names(cloud.folder));
	}
}
