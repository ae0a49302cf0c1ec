/*
 * Gives static read and write helpers for the Notes table, all going through
 * SellingDataOpenHelper. Each method opens the database itself and closes it before returning, so
 * calls share no connection. insertNote first calls isExistNote, which opens and closes its own
 * connection before the insert opens another. Rows are mapped by column position, relying on the
 * table layout from the helper. Writes run in a transaction, and exceptions there are swallowed,
 * so a failed write simply rolls back.
 */
package jalsanor.hamastars.ebook.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class NoteDataOperator {
	
	private static final String OPERATOR_TAG = "NoteDataOperator";
	
	public static class Notes {
		
		private final static String NOTE_TABLE_NAME = "Notes";
		
		
		/**
		 * Columns are read by index 1 to 4, so the query must return the Notes columns in table
		 * order, as SELECT * does. With no rows, moveToFirst leaves the cursor after the last row
		 * and an empty list is returned.
		 */
		public static ArrayList<NoteData> lookupData(SellingDataOpenHelper omo,
				String strSqlTran) {
			
			ArrayList<NoteData> alData = new ArrayList<NoteData>();
			NoteData bdConsumer_temp;
			SQLiteDatabase db = omo.getWritableDatabase();

			Cursor cData = db.rawQuery(strSqlTran, null);
			cData.moveToFirst();
			while (!cData.isAfterLast()) {

				bdConsumer_temp = new NoteData(cData.getString(1), cData.getInt(2),
						cData.getString(3), cData.getString(4));
				alData.add(bdConsumer_temp);
				cData.moveToNext();
			}
			Log.i("DataOperator", "Collection size:" + alData.size());
			cData.close();
			db.close(); // Closing database connection
			return alData;
		}
		
		/**
		 * A null where clause deletes every row. Returning inside try still runs finally, where
		 * endTransaction commits because the success flag was set. False comes back only when
		 * delete throws.
		 */
		public static boolean truncate(SellingDataOpenHelper omo) {
			SQLiteDatabase db = omo.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(NOTE_TABLE_NAME, null, null);
				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
			} finally {
				db.endTransaction();
				db.close(); // Closing database connection
			}
			return false;
		}
		
		public static boolean deleteNote(SellingDataOpenHelper omo, String _NoteID) {
			SQLiteDatabase db = omo.getWritableDatabase();
			db.beginTransaction();
			try {
				// The deleted-row count is not checked, so true is returned even when no note had
				// this id.
				db.delete(NOTE_TABLE_NAME, "NoteID = ?", new String[] { String.valueOf(_NoteID) });
				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
			} finally {
				db.endTransaction();
				db.close(); // Closing database connection
			}
			return false;
		}
		
		/**
		 * Skipping an id that already exists keeps this path to at most one row per NoteID, since
		 * the table has no unique constraint. If insertOrThrow fails, setTransactionSuccessful is
		 * skipped and endTransaction rolls back.
		 */
		public static void insertNote(SellingDataOpenHelper omo, NoteData noteData) {
			
			if (isExistNote(omo, noteData.getNoteID()))
				return;
			
			SQLiteDatabase db = omo.getWritableDatabase();
			db.beginTransaction();
			try {
				db.insertOrThrow(NOTE_TABLE_NAME, null, noteData.toContentValues());
				db.setTransactionSuccessful();
				return;
			} catch (SQLException e) {
			} finally {
				db.endTransaction();
				db.close(); // Closing database connection
			}
			return;
		}
		
		public static boolean isExistNote(SellingDataOpenHelper omo, String id) {
			NoteData note = null;
			note = getNoteByNoteID(omo, id);
			if (note != null) return true;
			else return false;
		}
		
		public static NoteData getNoteByNoteID(SellingDataOpenHelper omo, String id) {
			// sqlEscapeString wraps the id in quotes and doubles inner quotes, so it's becomes
			// 'it''s'. A null id becomes the text null, quoted.
			String strSqlTran = "SELECT * FROM Notes WHERE NoteID = " + DatabaseUtils.sqlEscapeString(String.valueOf(id));
			return getNote(omo, strSqlTran);
		}
		
		private static NoteData getNote (SellingDataOpenHelper omo, String strSqlTran) {
			SQLiteDatabase db = omo.getWritableDatabase();
			NoteData noteData = null;
			Cursor cData = db.rawQuery(strSqlTran, null);
			cData.moveToFirst();
			DebugMessage.informationLog(OPERATOR_TAG,"getNote", "query: "+strSqlTran+"  資料數: "+cData.getCount());
			// When several rows share the id, only the first is returned.
			if (!cData.isAfterLast()) {
				noteData = new NoteData(cData.getString(1), cData.getInt(2),
						cData.getString(3), cData.getString(4));
			}
			cData.close();
			db.close(); // Closing database connection
			return noteData;
		}
		
		public static ArrayList<NoteData> getAllNotes(SellingDataOpenHelper omo) {
			String strSqlTran = "SELECT * FROM Notes";
			return lookupData(omo, strSqlTran);
		}
		
		public static ArrayList<NoteData> getNotesByBookID(SellingDataOpenHelper omo, int bookID) {
			// The int is quoted, and SQLite's integer affinity on BookID still matches '5' to 5.
			// NoteID is TEXT, so the descending order is textual: "9" comes before "10".
			String strSqlTran = "SELECT * FROM Notes where BookID = '"+bookID+"' ORDER BY NoteID DESC";
			return lookupData(omo, strSqlTran);
		}
		
		public static void updateNote(SellingDataOpenHelper omo, NoteData noteData) {
			
			SQLiteDatabase db = omo.getWritableDatabase();
			db.beginTransaction();
			try {
				// All four columns are rewritten, NoteID included. If no row matches, nothing
				// changes and no error is raised.
				db.update(NOTE_TABLE_NAME, noteData.toContentValues() ,"NoteID = ?", new String[] { noteData.getNoteID() });
				db.setTransactionSuccessful();
				return;
			} catch (Exception e) {
			} finally {
				db.endTransaction();
				db.close(); // Closing database connection
			}
			return;
		}
	}
	
}
