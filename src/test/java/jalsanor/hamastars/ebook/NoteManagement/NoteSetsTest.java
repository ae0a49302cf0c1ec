package jalsanor.hamastars.ebook.NoteManagement;

import static jalsanor.hamastars.ebook.NoteTestSupport.buttons;
import static jalsanor.hamastars.ebook.NoteTestSupport.confirm;
import static jalsanor.hamastars.ebook.NoteTestSupport.findAll;
import static jalsanor.hamastars.ebook.NoteTestSupport.notes;
import static jalsanor.hamastars.ebook.NoteTestSupport.page;
import static jalsanor.hamastars.ebook.NoteTestSupport.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** Notes kept with the book: saved, saved as another set, chosen from the list, shown again when the book opens. */
@RunWith(RobolectricTestRunner.class)
public class NoteSetsTest {

	private AppServer server;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
		NoteTestSupport.toolbar("20-22-69-70");
	}

	@After
	public void tearDown() {
		NoteTestSupport.restoreToolbar();
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void savesNoteSetsAndShowsTheChosenOneWhenTheBookOpensAgain() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("sets"), "Sets", 3);
		ActivityController<Main> reader = ReaderTestSupport.open(app, book);
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().saveButton.performClick();
		confirm();

		buttons().saveNewNoteButton.performClick();
		Main.controller.saveNewNoteView.noteNameEditView.setText("Second set");
		findAll(Main.controller.saveNewNoteView, BlackTextButton.class).get(0).performClick();
		confirm();
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 200, 80, 240, 150, 210);
		assertEquals(2, notes(BrushObject.class).size());
		buttons().saveButton.performClick();
		confirm();

		buttons().noteListButton.performClick();
		List<TextView> sets = findAll(Main.controller.localNoteListView, TextView.class);
		for (TextView set : sets)
			System.out.println("XX set " + set.getText());
		sets.get(sets.size() - 1).performClick();
		AppTestSupport.waitFor("the set", () -> notes(BrushObject.class).size() == 1);

		reader.pause().stop().destroy();
		ReaderTestSupport.open(app, book);
		assertEquals(1, notes(BrushObject.class).size());
		buttons().jumpPageButton.performClick();
		assertNotNull(Main.controller.singleRowMenuAdapter.getView(0, null, Main.controller.singleRowMenu).findViewWithTag("NotesHint"));
		assertNull(Main.controller.singleRowMenuAdapter.getView(1, null, Main.controller.singleRowMenu).findViewWithTag("NotesHint"));
	}
}
