package jalsanor.hamastars.ebook.EPubReader.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ePub 閱讀器的資料庫 (ePubReader.db), opened with the app's own database when the app starts
 * (Utility.initSQLite). It keeps, for each ePub book by the book's path:
 * <ul>
 * <li>Bookmarks: a place in the book (the page file, its page, the scroll position in it) with a
 * title;</li>
 * <li>Notes: the notes drawn or written on a page, one row per page and layout (reflowable or fixed
 * layout), which the note controllers show on the page;</li>
 * <li>ReadingProgress: where the book was left, and the text size it was read with.</li>
 * </ul>
 * Each table has its own _ID key; the other columns are plain columns.
 */
public class EPubDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ePubReader.db";
	/**
	 * Raising this on a device that already has the file makes onUpgrade run.
	 */
	private static final int DB_VERSION = 1;

	private static final String BOOKMARK_TABLE_NAME = "Bookmarks";
	private static final String NOTE_TABLE_NAME = "Notes";
	private static final String PROGRESS_TABLE_NAME = "ReadingProgress";

	public EPubDatabaseOpenHelper(Context context) {
		// A null cursor factory means the platform default cursors are used.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// IF NOT EXISTS lets onUpgrade call onCreate on a database that already has these tables.
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(BOOKMARK_TABLE_NAME);
		sb.append(" (");
		// AUTOINCREMENT never reuses an id, so ordering by _ID follows insertion order, which the
		// notes and the latest progress rely on.
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("BookPath TEXT, ");
		sb.append("PageUrl TEXT, ");
		// For a reflowable book this is the column in the page file.
		sb.append("FilePageIndex INTEGER, ");
		sb.append("ScrollPosition INTEGER, ");
		sb.append("Title TEXT, ");
		sb.append("CreateTime TEXT");
		sb.append(");");
		db.execSQL(sb.toString());

		sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(NOTE_TABLE_NAME);
		sb.append(" (");
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("BookPath TEXT, ");
		sb.append("PageUrl TEXT, ");
		sb.append("FilePageIndex INTEGER, ");
		// 0 reflowable (FilePageIndex is the column of the page file), 1 fixed layout
		sb.append("LayoutType INTEGER, ");
		sb.append("NoteData TEXT, ");
		sb.append("ModifyTime TEXT");
		sb.append(");");
		db.execSQL(sb.toString());

		sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(PROGRESS_TABLE_NAME);
		sb.append(" (");
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("BookPath TEXT, ");
		sb.append("PageUrl TEXT, ");
		sb.append("ScrollPosition INTEGER, ");
		// This holds the text size in percent, 50 to 200.
		sb.append("TextSizeScale INTEGER, ");
		sb.append("ModifyTime TEXT");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * There is only the first version so far; a later one adds its changes here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables that already exist are left as they are; only missing ones are made.
		onCreate(db);
	}
}
