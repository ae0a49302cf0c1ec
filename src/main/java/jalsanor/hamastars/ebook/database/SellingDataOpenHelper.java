/*
 * Database helper that defines three tables: eBookCate for categories, Books, and Notes. onCreate
 * builds each CREATE TABLE IF NOT EXISTS statement in one reused StringBuilder. onUpgrade and
 * reBuildTable both drop all three tables and call onCreate, so any version upgrade or rebuild
 * discards every stored row. The column names must match the ContentValues keys used by the data
 * classes.
 */
package jalsanor.hamastars.ebook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SellingDataOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the next open of an older database run onUpgrade, which wipes all
	 * data. Lowering it makes SQLiteOpenHelper call onDowngrade, which by default throws.
	 */
	private static final int DBVersion = 14;
	private String eBookTableName = "Books";
	private String eBookCategoryTableName = "eBookCate";
	private String noteTableName = "Notes";
	
	public SellingDataOpenHelper(Context context, String dbName) {
		super(context, dbName, null, DBVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(eBookCategoryTableName);
		sb.append(" (");
		// _ID is column 0 in every table. NoteDataOperator reads the Notes columns by positions 1
		// to 4, so reordering columns here breaks that mapping.
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("CategoryID INTEGER, ");
		sb.append("Name TEXT, ");
		sb.append("Cover TEXT, ");
		sb.append("ModifyDate TEXT, ");
		sb.append("CateType TEXT,");
		sb.append("Sequence INTEGER, ");
		sb.append("NeedLogin TEXT, ");
		sb.append("Url TEXT, ");
		sb.append("DepCode TEXT, ");
		sb.append("CateMode TEXT, ");
		sb.append("ParentID INTEGER, ");
		sb.append("RootCateID INTEGER, ");
		sb.append("foldName TEXT, ");
		sb.append("showName TEXT, ");
		sb.append("visible TEXT, ");
		sb.append("Account TEXT");
		sb.append(");");
		db.execSQL(sb.toString());
	
		
		// Resetting the builder to length zero lets the next statement start clean.
		sb.delete(0, sb.length());
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(eBookTableName);
		sb.append(" (");
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("BookID INTEGER, ");
		sb.append("BookNetID TEXT, ");
		sb.append("CategoryID INTEGER, ");
		sb.append("CategoryType TEXT, ");
		sb.append("BookName TEXT, ");
		sb.append("Cover TEXT, ");
		sb.append("ModifyDate TEXT, ");
		sb.append("Sort INTEGER, ");
		sb.append("Author TEXT, ");
		sb.append("Outline TEXT, ");
		sb.append("Intro TEXT, ");
		sb.append("FilePath TEXT, ");
		sb.append("FileSize TEXT, ");
		sb.append("Owners TEXT, ");
		sb.append("RoomName TEXT, ");
		sb.append("AttachName TEXT, ");
		sb.append("IsBookMark TEXT, ");
		sb.append("isDownloaded TEXT, ");
		sb.append("IsDeletedOnServer TEXT, ");
		sb.append("ReadPage TEXT, ");
		sb.append("ExpiredDate TEXT, ");
		sb.append("Version TEXT");
		sb.append(");");
		db.execSQL(sb.toString());
		
		sb.delete(0, sb.length());
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(noteTableName);
		sb.append(" (");
		// No unique constraint is placed on NoteID. Duplicates are avoided only by the existence
		// check in insertNote.
		sb.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("NoteID TEXT, ");
		sb.append("BookID INTEGER, ");
		sb.append("SavedTime TEXT, ");
		sb.append("SavedName TEXT");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + eBookCategoryTableName);
		db.execSQL("DROP TABLE IF EXISTS " + eBookTableName);
		db.execSQL("DROP TABLE IF EXISTS " + noteTableName);
		onCreate(db);

	}
	
	/**
	 * Does the same as onUpgrade, but callers can trigger it on an open database of their own; all
	 * data is lost.
	 */
	public void reBuildTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + eBookCategoryTableName);
		db.execSQL("DROP TABLE IF EXISTS " + eBookTableName);
		db.execSQL("DROP TABLE IF EXISTS " + noteTableName);
		onCreate(db);
	}
}
