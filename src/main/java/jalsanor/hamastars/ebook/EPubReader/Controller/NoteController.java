package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.EPubReader.EPubUtility;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The notes of a page (table Notes of the ePub database): those of the page on show are shown in
 * the noteView of its side. A reflowable book keeps them per column of a page file (LayoutType 0),
 * a fixed layout book per page file (LayoutType 1).
 */
public class NoteController {
	private int layoutType;

	public NoteController(int layoutType) {
		this.layoutType = layoutType;
	}

	public void loadNoteOfPage(EPubContentLoader contentLoader) {
		// The view is cleared first, so a page without notes never shows those of the page before.
		contentLoader.noteView.setText("");
		contentLoader.noteView.setBackgroundColor(Color.TRANSPARENT);
		int index = EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl());
		// A negative index means the address is not a page file of this book.
		if (index < 0 || GlobalSetting.ePubDatabaseOpenHelper == null)
			return;
		// Fixed layout rows always use 0, one page per page file.
		int filePageIndex = (layoutType == 0) ? EPubReader.contentController.columnOf(contentLoader.scrollPosition) : 0;
		SQLiteDatabase db = GlobalSetting.ePubDatabaseOpenHelper.getReadableDatabase();
		// Rows are ordered by _ID, which is insertion order, and joined with line breaks.
		Cursor cursor = db.query("Notes", new String[] { "NoteData" }, "BookPath = ? AND PageUrl = ? AND FilePageIndex = ? AND LayoutType = ?",
				new String[] { EPubGlobalValue.bookPath, EPubReader.ePubBookProperty.getPageUrlList().get(index), String.valueOf(filePageIndex),
						String.valueOf(layoutType) }, null, null, "_ID");
		StringBuilder notes = new StringBuilder();
		try {
			while (cursor.moveToNext()) {
				if (notes.length() > 0)
					notes.append("\n");
				notes.append(cursor.getString(0));
			}
		} finally {
			// The cursor is closed even when reading fails.
			cursor.close();
		}
		if (notes.length() > 0) {
			contentLoader.noteView.setText(notes.toString());
			// The background shows only when there are notes; alpha 0xCC is 204 of 255, about 80%
			// opaque.
			contentLoader.noteView.setBackgroundColor(Color.argb(0xCC, 0xFF, 0xF5, 0x9D));
		}
	}
}
