package jalsanor.hamastars.ebook.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * Store of the bookcase: categories (table eBookCate) and downloaded books (table Books). Every
 * method takes the database from the helper and leaves it open: the bookcase's threads share the
 * helper's one connection, and a close in one thread would end the work of another. Rows are read
 * by column position, so every query selects all columns in table order. Values always reach the
 * SQL as parameters.
 */
public class SellingDataOperator {

	private static final String OPERATOR_TAG = "SellingDataOperator";

	public static class Books {

		private final static String BOOK_TABLE_NAME = "Books";

		/**
		 * Every book row, in the order the rows were inserted.
		 */
		public static ArrayList<SellingBookData> lookupData(SellingDataOpenHelper omo) {
			// The _ID order gives the rows in the order they were inserted. It also decides which
			// row firstRow returns when several rows match.
			return lookupData(omo, "SELECT * FROM Books ORDER BY _ID", null);
		}

		/**
		 * The books of one meeting room.
		 */
		public static ArrayList<SellingBookData> lookupDataByRoomName(SellingDataOpenHelper omo, String roomName) {
			// A "RoomName = ?" condition never matches a NULL column in SQL, and SQLiteDatabase
			// refuses a null bind argument, so the null room gets its own IS NULL query.
			if (roomName == null)
				return lookupData(omo, "SELECT * FROM Books WHERE RoomName IS NULL ORDER BY _ID", null);
			return lookupData(omo, "SELECT * FROM Books WHERE RoomName = ? ORDER BY _ID", new String[] { roomName });
		}

		/**
		 * The book stored with exactly this folder path, or null.
		 */
		public static SellingBookData getBookByBookFilePath(SellingDataOpenHelper omo, String filePath) {
			if (filePath == null)
				return null;
			return getBook(omo, "SELECT * FROM Books WHERE FilePath = ? ORDER BY _ID", new String[] { filePath });
		}

		/**
		 * The book whose folder, the last segment of its FilePath, has this name, or null.
		 */
		public static SellingBookData getBookByBookFileName(SellingDataOpenHelper omo, String fileName) {
			// FilePath "/books/abc" with fileName "abc": length is 3, and substr(FilePath, -3) is
			// "abc", so the row matches. ?2 also matches a FilePath that is exactly the separator
			// plus the name.
			if (fileName == null)
				return null;
			// substr with a negative start takes the end of FilePath: the separator plus the name.
			return getBook(omo, "SELECT * FROM Books WHERE FilePath = ?2 OR substr(FilePath, -length(?1)) = ?1 ORDER BY _ID",
					new String[] { File.separator + fileName, fileName });
		}

		/**
		 * The book with this server id, or null.
		 */
		public static SellingBookData getBookByBookNetID(SellingDataOpenHelper omo, String bookNetID) {
			if (bookNetID == null)
				return null;
			return getBook(omo, "SELECT * FROM Books WHERE BookNetID = ? ORDER BY _ID", new String[] { bookNetID });
		}

		/**
		 * Adds the book as a new row; the caller checks beforehand that it is not stored yet. A
		 * failed insert is logged.
		 */
		public static void insert(SellingDataOpenHelper omo, SellingBookData bookData) {
			insertRow(omo, "Books.insert", BOOK_TABLE_NAME, bookData.toContentValues());
		}

		/**
		 * Rewrites the stored row of this book with all its values. The row is found by BookID
		 * and FilePath together: book ids are made from the clock modulo 100000 and can repeat,
		 * and the folder path tells such books apart.
		 */
		public static void update(SellingDataOpenHelper omo, SellingBookData bookData) {
			String whereClause;
			String[] whereArgs;
			// A null FilePath needs IS NULL, because "= ?" cannot match NULL and a null argument
			// cannot be bound.
			if (bookData.getFilePath() == null) {
				whereClause = "BookID = ? AND FilePath IS NULL";
				whereArgs = new String[] { String.valueOf(bookData.getBookID()) };
			} else {
				whereClause = "BookID = ? AND FilePath = ?";
				whereArgs = new String[] { String.valueOf(bookData.getBookID()), bookData.getFilePath() };
			}
			SQLiteDatabase db = omo.getWritableDatabase();
			db.beginTransaction();
			try {
				// The where clause takes BookID and FilePath from the new values themselves. An
				// update can therefore not move a row to another BookID or folder; it finds no row
				// instead.
				int rows = db.update(BOOK_TABLE_NAME, bookData.toContentValues(), whereClause, whereArgs);
				// When no row matched, nothing was written and the book is not inserted. The empty
				// transaction still commits.
				if (rows == 0)
					DebugMessage.errorLog(OPERATOR_TAG, "Books.update", "no row for BookID " + bookData.getBookID());
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				DebugMessage.errorLog(OPERATOR_TAG, "Books.update", "SQLException = " + e.toString());
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Deletes the rows with this BookID. Returns false if the delete throws.
		 */
		public static boolean delete(SellingDataOpenHelper omo, int bookID) {
			// Every row with this BookID goes, including a book under another FilePath that has
			// the same id. Deleting no rows still returns true.
			return deleteRows(omo, "Books.delete", BOOK_TABLE_NAME, "BookID = ?", new String[] { String.valueOf(bookID) });
		}

		/**
		 * Deletes all books. Returns false if the delete throws, with the transaction rolled back.
		 */
		public static boolean truncate(SellingDataOpenHelper omo) {
			return deleteRows(omo, "Books.truncate", BOOK_TABLE_NAME, null, null);
		}

		private static ArrayList<SellingBookData> lookupData(SellingDataOpenHelper omo, String strSqlTran, String[] args) {
			return lookupRows(omo, "Books", strSqlTran, args, Books::readBook);
		}

		private static SellingBookData getBook(SellingDataOpenHelper omo, String strSqlTran, String[] args) {
			return firstRow(omo, "Books.getBook", strSqlTran, args, Books::readBook);
		}

		/**
		 * Column 0 is the _ID key and is skipped; 1 to 22 are the Books columns in table order.
		 */
		private static SellingBookData readBook(Cursor cData) {
			// These positions follow the table's column order. A column added or moved in the
			// table shifts every index after it. Column 17 is a flag read by isYes.
			return new SellingBookData(cData.getInt(1), cData.getString(2), cData.getInt(3),
					cData.getString(4), cData.getString(5), cData.getString(6), cData.getString(7),
					cData.getInt(8), cData.getString(9), cData.getString(10), cData.getString(11),
					cData.getString(12), cData.getString(13), cData.getString(14), cData.getString(15),
					cData.getString(16), isYes(cData.getString(17)), cData.getString(18),
					cData.getString(19), cData.getString(20), cData.getString(21), cData.getString(22));
		}

		private static boolean isYes(String flag) {
			// "Y" or "true" in any case, or "1", count as yes. Null and any other text count as
			// no.
			return flag != null && (flag.equalsIgnoreCase("Y") || flag.equals("1") || flag.equalsIgnoreCase("true"));
		}
	}

	public static class Category {

		private final static String CATEGORY_TABLE_NAME = "eBookCate";

		/**
		 * Every category, ordered by Sequence and then by insertion, so the default category
		 * (Sequence -1) comes first.
		 */
		public static ArrayList<SellingCategoryData> cateListData(SellingDataOpenHelper omo) {
			return lookupRows(omo, "Category", "SELECT * FROM eBookCate ORDER BY Sequence, _ID", null, Category::readCategory);
		}

		public static SellingCategoryData getCategoryByCategoryID(SellingDataOpenHelper omo, int categoryID) {
			// If CategoryID repeats, the ORDER BY _ID makes firstRow return the oldest of those
			// rows.
			return getCategory(omo, "SELECT * FROM eBookCate WHERE CategoryID = ? ORDER BY _ID",
					new String[] { String.valueOf(categoryID) });
		}

		public static SellingCategoryData getCategoryByCategoryFolderName(SellingDataOpenHelper omo, String foldName) {
			if (foldName == null)
				return null;
			return getCategory(omo, "SELECT * FROM eBookCate WHERE foldName = ? ORDER BY _ID", new String[] { foldName });
		}

		public static SellingCategoryData getCategoryByCategoryName(SellingDataOpenHelper omo, String name) {
			if (name == null)
				return null;
			return getCategory(omo, "SELECT * FROM eBookCate WHERE Name = ? ORDER BY _ID", new String[] { name });
		}

		/**
		 * Adds the category as a new row. A failed insert is logged.
		 */
		public static void insertEBookCate(SellingDataOpenHelper omo, SellingCategoryData categoryData) {
			insertRow(omo, "Category.insertEBookCate", CATEGORY_TABLE_NAME, categoryData.toContentValues());
		}

		/**
		 * Deletes the category rows of a folder: every row with that folder name when deleteAll
		 * is true (BookCategoryMain uses this to merge duplicates, then inserts one row again),
		 * otherwise only the oldest of them. The folder and its books stay on storage. Returns
		 * false if the delete throws.
		 */
		public static boolean deleteCategory(SellingDataOpenHelper omo, String foldName, boolean deleteAll) {
			if (foldName == null)
				return false;
			// When no row has this folder name, MIN(_ID) is NULL and "_ID = NULL" deletes nothing,
			// yet the call returns true.
			return deleteRows(omo, "Category.deleteCategory", CATEGORY_TABLE_NAME,
					deleteAll ? "foldName = ?" : "_ID = (SELECT MIN(_ID) FROM eBookCate WHERE foldName = ?)",
					new String[] { foldName });
		}

		/**
		 * Deletes all categories. Returns false if the delete throws, with the transaction rolled
		 * back.
		 */
		public static boolean truncate(SellingDataOpenHelper omo) {
			return deleteRows(omo, "Category.truncate", CATEGORY_TABLE_NAME, null, null);
		}

		private static SellingCategoryData getCategory(SellingDataOpenHelper omo, String strSqlTran, String[] args) {
			return firstRow(omo, "Category.getCategory", strSqlTran, args, Category::readCategory);
		}

		/**
		 * Column 0 is the _ID key and is skipped; 1 to 16 are the eBookCate columns in table
		 * order, which is also the order of the SellingCategoryData constructor.
		 */
		private static SellingCategoryData readCategory(Cursor cData) {
			return new SellingCategoryData(cData.getInt(1), cData.getString(2), cData.getString(3),
					cData.getString(4), cData.getString(5), cData.getInt(6), cData.getString(7),
					cData.getString(8), cData.getString(9), cData.getString(10), cData.getInt(11),
					cData.getInt(12), cData.getString(13), cData.getString(14), cData.getString(15),
					cData.getString(16));
		}
	}

	/** Makes the object of the row the cursor is on. */
	private interface RowReader<T> {
		T read(Cursor cData);
	}

	/** Every row of the query, read into objects; what names the rows in the log. */
	private static <T> ArrayList<T> lookupRows(SellingDataOpenHelper omo, String what, String strSqlTran, String[] args,
			RowReader<T> reader) {
		ArrayList<T> alData = new ArrayList<T>();
		// Reads use the writable handle too, the same connection the writers use, and it is left
		// open.
		SQLiteDatabase db = omo.getWritableDatabase();
		Cursor cData = db.rawQuery(strSqlTran, args);
		// On an empty result moveToFirst fails and isAfterLast is true, so the loop never runs and
		// the list is empty.
		cData.moveToFirst();
		while (!cData.isAfterLast()) {
			alData.add(reader.read(cData));
			cData.moveToNext();
		}
		Log.i(OPERATOR_TAG, what + " collection size:" + alData.size());
		cData.close();
		return alData;
	}

	/** The first row of the query read into an object, or null; method names the query in the log. */
	private static <T> T firstRow(SellingDataOpenHelper omo, String method, String strSqlTran, String[] args,
			RowReader<T> reader) {
		SQLiteDatabase db = omo.getWritableDatabase();
		T data = null;
		Cursor cData = db.rawQuery(strSqlTran, args);
		cData.moveToFirst();
		DebugMessage.informationLog(OPERATOR_TAG, method, "query: " + strSqlTran + "  資料數: " + cData.getCount());
		// Only the first matching row is used; an empty result gives null.
		if (!cData.isAfterLast())
			data = reader.read(cData);
		cData.close();
		return data;
	}

	/** Adds the values as a new row of the table. A failed insert is logged. */
	private static void insertRow(SellingDataOpenHelper omo, String method, String table, ContentValues values) {
		SQLiteDatabase db = omo.getWritableDatabase();
		db.beginTransaction();
		try {
			// insertOrThrow is used because SQLiteDatabase.insert returns -1 instead of throwing.
			// That way a failed insert reaches the catch and is logged.
			db.insertOrThrow(table, null, values);
			// Without this call, endTransaction rolls the insert back.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			DebugMessage.errorLog(OPERATOR_TAG, method, "SQLException = " + e.toString());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the rows of the table that match (all of them for a null whereClause). Returns false
	 * if the delete throws, with the transaction rolled back.
	 */
	private static boolean deleteRows(SellingDataOpenHelper omo, String method, String table, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = omo.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null whereClause deletes every row. The number of rows deleted is not reported, so
			// zero rows still gives true.
			db.delete(table, whereClause, whereArgs);
			db.setTransactionSuccessful();
			// The finally block runs endTransaction, which commits, before this value is returned.
			return true;
		} catch (SQLException e) {
			DebugMessage.errorLog(OPERATOR_TAG, method, "SQLException = " + e.toString());
		} finally {
			db.endTransaction();
		}
		// This line is reached only after the catch, and the transaction has rolled back.
		return false;
	}
}
