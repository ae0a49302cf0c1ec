/*
 * Checks that the bookcase in a meeting room notices a changed room file, offers it and downloads
 * it again. A stub server publishes a zipped agenda to room 12, and the app logs in to it. The
 * static room id and the version check are set after login and reset in tearDown, so later tests
 * do not inherit them. openBookCase waits for the bookcase to finish its pass, and offer returns
 * its dialog only while that dialog is shown.
 */
package jalsanor.hamastars.ebook.MeetingHub;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.BookCaseStart;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MeetingHubTest {

	private AppServer server;
	private MainActivity main;
	private File book;

	/** The user is in meeting room 12 and has its agenda, published once, in the bookcase. */
	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		main = BookCaseStart.logIn(server);
		book = TestBooks.makeBook(new File(BookCaseStart.categoryFolder(), "agenda"), "Agenda", 1);
		// index2.dat ties the local book to the room, category and attachment that the server will
		// list.
		Files.write(new File(book, "index2.dat").toPath(),
				"<Conference RoomName=\"Board meeting\" CategoryName=\"Agenda\" AttachName=\"Item 1\" Position=\"0\"/>".getBytes(StandardCharsets.UTF_8));
		// The same file name, agenda.aph, is used again when the revised book is published, which
		// is what makes it a changed room file.
		TestBooks.zip(book, new File(server.getBooksFolder(), "agenda.aph"));
		server.publishToRoom("12", "Board meeting", "agenda.aph");
		GlobalSetting.meetingRoomID = "12";
		Config.isCheckBookVersionInBookcaseEnabled = true;
	}

	@After
	public void tearDown() {
		GlobalSetting.meetingRoomID = null;
		Config.isCheckBookVersionInBookcaseEnabled = false;
		server.stop();
	}

	private SellingBookData local() {
		// The book's record is looked up by the folder's absolute path. It is null until the app
		// has stored the book.
		return SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, book.getAbsolutePath());
	}

	/** Opens the bookcase and waits until it has compared the room's files with its books. */
	private FliperBookCase openBookCase() {
		SharedPreferences preferences = main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// The preference is removed so that its return marks the end of the bookcase's pass. The
		// wait below also needs the book's record to exist.
		preferences.edit().remove("WaterMarkAlpha").commit();
		FliperBookCase bookCase = BookCaseStart.openBookCase(main);
		waitFor("the room's file list", () -> preferences.contains("WaterMarkAlpha") && local() != null);
		// Runs what the bookcase posted to the main thread during the next second, so any offer
		// dialog is in place before the caller looks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return bookCase;
	}

	private static BasicDialogView offer(FliperBookCase bookCase) {
		BasicDialogView offer = find(bookCase.getWindow().getDecorView(), BasicDialogView.class);
		// A dialog that is present but hidden counts as no offer, so one that was answered and
		// dismissed reads as null.
		return offer != null && offer.getVisibility() == View.VISIBLE ? offer : null;
	}

	@Test
	public void aChangedRoomFileIsOfferedAndDownloadedAgain() throws Exception {
		// The first pass stores the book. The bookcase is then closed so the next opening starts a
		// fresh comparison.
		openBookCase().finish();
		File revised = TestBooks.makeBook(new File(server.getBooksFolder(), "revised"), "Agenda revised", 2);
		TestBooks.zip(revised, new File(server.getBooksFolder(), "agenda.aph"));
		server.publishToRoom("12", "Board meeting", "agenda.aph");

		FliperBookCase bookCase = openBookCase();
		waitFor("the offer", () -> offer(bookCase) != null);
		BasicDialogView offer = offer(bookCase);
		List<View> buttons = new ArrayList<>();
		AppTestSupport.collect(offer, BlackTextButton.class, buttons);
		// The first BlackTextButton is taken as accepting the offer. It must hide the dialog and
		// lead to version "2" and the new book name in index.dat.
		buttons.get(0).performClick();
		assertEquals(View.GONE, offer.getVisibility());
		waitFor("the new version", () -> "2".equals(local().getVersion()));
		String index = new String(Files.readAllBytes(new File(book, "index.dat").toPath()), StandardCharsets.UTF_8);
		assertTrue(index.contains("BookName=\"Agenda revised\""));

		bookCase.finish();
		// After the download, opening the bookcase again must offer nothing.
		assertNull(offer(openBookCase()));
	}
}
