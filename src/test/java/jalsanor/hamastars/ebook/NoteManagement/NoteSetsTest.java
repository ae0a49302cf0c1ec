/*
 * Checks note sets, the saved collections of notes that belong to one book: saving one, saving
 * another under a new name, switching between them from the list, deleting one, and what the
 * reader shows after it is closed and reopened. Each test builds its own book, draws or places
 * notes with the toolbar, and confirms the app's dialogs. The reader's ActivityController is kept
 * so the activity can be destroyed and opened again on the same book folder. The last test
 * compares each note's attributes before saving and after reloading, through text.
 */
package jalsanor.hamastars.ebook.NoteManagement;

import static jalsanor.hamastars.ebook.NoteTestSupport.buttons;
import static jalsanor.hamastars.ebook.NoteTestSupport.confirm;
import static jalsanor.hamastars.ebook.NoteTestSupport.dialog;
import static jalsanor.hamastars.ebook.NoteTestSupport.findAll;
import static jalsanor.hamastars.ebook.NoteTestSupport.notes;
import static jalsanor.hamastars.ebook.NoteTestSupport.page;
import static jalsanor.hamastars.ebook.NoteTestSupport.stroke;
import static jalsanor.hamastars.ebook.NoteTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyDrawView;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/** Notes kept with the book: saved, saved as another set, chosen from the list, shown again when the book opens. */
@RunWith(RobolectricTestRunner.class)
public class NoteSetsTest extends NoteTestSupport.Notes {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesNoteSetsAndShowsTheChosenOneWhenTheBookOpensAgain() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("sets"), "Sets", 3);
		// The controller is kept so the reader can later be paused, stopped and destroyed as the
		// system would close it.
		ActivityController<Main> reader = ReaderTestSupport.open(app, book);
		buttons().drawButton_red.performClick();
		// DOWN at (10, 10), a MOVE at (50, 50), and an UP at (90, 60): one red brush line on the
		// first page.
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().noteButton.performClick();
		buttons().saveButton.performClick();
		confirm();

		Thread.sleep(1000); // a note set is named by the second it is made in
		buttons().saveNewNoteButton.performClick();
		Main.controller.saveNewNoteView.noteNameEditView.setText("Second set");
		// The first BlackTextButton of the save-new view confirms the name typed into it.
		findAll(Main.controller.saveNewNoteView, BlackTextButton.class).get(0).performClick();
		confirm();
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 200, 80, 240, 150, 210);
		// The new set starts with the first set's line, so after one more line it holds two.
		assertEquals(2, notes(BrushObject.class).size());
		buttons().saveButton.performClick();
		confirm();

		buttons().noteListButton.performClick();
		List<TextView> sets = findAll(Main.controller.localNoteListView, TextView.class);
		// Entry 1 of the list is the set in use, with its marker. Entry 2 is the first set, which
		// is tapped next.
		assertEquals("Second set (使用中)", sets.get(1).getText().toString());
		sets.get(2).performClick();
		// Switching to the first set must bring the page back to its single line.
		AppTestSupport.waitFor("the set", () -> notes(BrushObject.class).size() == 1);
		assertSame(page(), notes(BrushObject.class).get(0).getParent());
		// Reading the drawn pixels needs the NATIVE graphics mode given on this test.
		assertTrue(NoteTestSupport.shows(page(), Color.RED));

		reader.pause().stop().destroy();
		ReaderTestSupport.open(app, book);
		// Reopening the book must show the set chosen last, with its one line.
		assertEquals(1, notes(BrushObject.class).size());
		buttons().jumpPageButton.performClick();
		// In the page menu, row 0 (the page with the line) carries a view tagged NotesHint. Row 1,
		// the page without notes, must not.
		assertNotNull(Main.controller.singleRowMenuAdapter.getView(0, null, Main.controller.singleRowMenu).findViewWithTag("NotesHint"));
		assertNull(Main.controller.singleRowMenuAdapter.getView(1, null, Main.controller.singleRowMenu).findViewWithTag("NotesHint"));
	}

	@Test
	public void theNoteSetInUseIsKeptAndAnotherIsDeletedWithItsFolder() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("sets"), "Sets", 2);
		ReaderTestSupport.open(app, book);
		// This is the folder of the set in use when the book opens, found from the notes directory
		// name and the current note id.
		File first = new File(book, Config.userCreateObjectDirectoryName + File.separator + Main.currentNoteID);
		Thread.sleep(1000);
		buttons().noteButton.performClick();
		buttons().saveNewNoteButton.performClick();
		// No name is typed, so the new set keeps the name it was given when made.
		findAll(Main.controller.saveNewNoteView, BlackTextButton.class).get(0).performClick();
		confirm();
		buttons().noteListButton.performClick();
		// A long press on entry 1, the set in use, must delete nothing. Two sets remain, and no
		// confirmation is answered.
		findAll(Main.controller.localNoteListView, TextView.class).get(1).performLongClick();
		assertEquals(2, NoteDataOperator.Notes.getNotesByBookID(GlobalSetting.dataOpenHelper, Main.bookData.getBookID()).size());
		findAll(Main.controller.localNoteListView, TextView.class).get(2).performLongClick();
		// A long press on entry 2, the older set, followed by the confirmation, deletes it from
		// the database along with its folder.
		confirm();
		assertEquals(1, NoteDataOperator.Notes.getNotesByBookID(GlobalSetting.dataOpenHelper, Main.bookData.getBookID()).size());
		assertFalse(first.exists());
	}

	@Test
	public void notesOfEveryKindComeBackAsTheyWereSaved() throws Exception {
		// The toolbar is set before the book opens so the reader starts with these tools.
		NoteTestSupport.toolbar("20-8-18-109-30-22");
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("kinds"), "Kinds", 2);
		ActivityController<Main> reader = ReaderTestSupport.open(app, book);
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().annotationButton.performClick();
		stroke(page(), 20, 300, 120, 300, 200, 302);
		buttons().pasteButton.performClick();
		tap(page(), 100, 100);
		// Three points give one stroke inside the sticky, so its drawing holds a single path.
		stroke(findAll(notes(StickyObject.class).get(0), StickyDrawView.class).get(0), 20, 60, 60, 90, 90, 70);
		buttons().addHyperlinkButton.performClick();
		tap(page(), 50, 250);
		findAll(dialog().getWindow().getDecorView(), EditText.class).get(1).setText("https://example.com/a");
		confirm();
		buttons().webSearchButton.performClick();
		tap(page(), 50, 350);
		findAll(Main.controller.webSearchDialogView, EditText.class).get(0).setText("cats");
		List<Button> ok = findAll(Main.controller.webSearchDialogView, Button.class);
		ok.get(ok.size() - 1).performClick();
		// The attributes are copied before saving, so later changes cannot touch them.
		List<HashMap<String, Object>> saved = attributes();
		buttons().saveButton.performClick();
		confirm();

		reader.pause().stop().destroy();
		ReaderTestSupport.open(app, book);
		List<HashMap<String, Object>> loaded = attributes();
		// Five notes are placed above: a brush line, an annotation line, a sticky, a link and a
		// search marker.
		assertEquals(5, loaded.size());
		// Notes are paired by position, so the reload must keep their order. Only keys present in
		// the saved maps are compared.
		for (int i = 0; i < saved.size(); i++)
			for (String key : saved.get(i).keySet())
				assertEquals(key, text(saved.get(i).get(key)), text(loaded.get(i).get(key)));
	}

	private static List<HashMap<String, Object>> attributes() {
		List<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>();
		// Each map is copied, so the list keeps the values as they stood at this moment.
		for (UserCreateObject note : page().userCreateObjectList)
			all.add(new HashMap<String, Object>(note.getAttribute()));
		return all;
	}

	/** A value as the notes file writes it: the points of a line or a sticky's strokes as numbers. */
	private static String text(Object value) {
		// An int array becomes Arrays.toString text. A list is joined with no separator, for
		// example a list of [1, 2] and [3] gives "[1, 2][3]". Anything else goes through
		// String.valueOf, so null becomes "null".
		if (value instanceof int[])
			return Arrays.toString((int[]) value);
		if (value instanceof List) {
			StringBuilder strokes = new StringBuilder();
			for (Object stroke : (List<?>) value)
				strokes.append(text(stroke));
			return strokes.toString();
		}
		return String.valueOf(value);
	}
}
