/*
 * Checks NoteDataOperator.Notes against a Robolectric SQLite database: notes for books 7 and 8 are
 * inserted, listed by book, looked up, updated and deleted.
 */
package jalsanor.hamastars.ebook.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteDataOperatorTest {

	@Test
	public void notesAreSavedListedByBookAndDeleted() {
		SellingDataOpenHelper db = new SellingDataOpenHelper(RuntimeEnvironment.getApplication(), "test.db");
		NoteDataOperator.Notes.insertNote(db, new NoteData("n1", 7, "2026-01-01", "first"));
		NoteDataOperator.Notes.insertNote(db, new NoteData("n2", 7, "2026-01-02", "second"));
		// A second insert of id n1 neither adds a row nor replaces the first: book 7 still lists
		// two notes and n1 keeps "first".
		NoteDataOperator.Notes.insertNote(db, new NoteData("n1", 7, "2026-01-03", "again"));
		// An id with a quote in it must still be stored and found.
		NoteDataOperator.Notes.insertNote(db, new NoteData("o'1", 8, "2026-01-04", "other"));

		ArrayList<NoteData> notes = NoteDataOperator.Notes.getNotesByBookID(db, 7);
		assertEquals(2, notes.size());
		// The listing returns n2 before n1.
		assertEquals("n2", notes.get(0).getNoteID());
		assertEquals("first", NoteDataOperator.Notes.getNoteByNoteID(db, "n1").getSavedName());
		assertTrue(NoteDataOperator.Notes.isExistNote(db, "o'1"));

		NoteDataOperator.Notes.updateNote(db, new NoteData("n1", 7, "2026-02-01", "renamed"));
		assertEquals("renamed", NoteDataOperator.Notes.getNoteByNoteID(db, "n1").getSavedName());

		assertTrue(NoteDataOperator.Notes.deleteNote(db, "n1"));
		assertFalse(NoteDataOperator.Notes.isExistNote(db, "n1"));
		// After n1 is deleted, n2 and o'1 remain.
		assertEquals(2, NoteDataOperator.Notes.getAllNotes(db).size());
	}
}
