/*
 * Holds one row of the Notes table: a note id, its book id, a saved time and a saved name.
 * NoteDataOperator builds it from query rows and turns it back into column values for inserts and
 * updates. outValues writes the fields to the debug log.
 */
package jalsanor.hamastars.ebook.database;

import android.content.ContentValues;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class NoteData {
	
	private String TAG = "NoteData";
	
	private String noteID;
	private int bookID;  
	private String savedTime;  
	private String savedName;
	
	/**
	 * The argument order matches how NoteDataOperator reads cursor columns 1 to 4.
	 */
	public NoteData(String _noteID, int _bookID, String _savedTime, String _savedName) {
		this.noteID = _noteID;
		this.bookID = _bookID;
		this.savedTime = _savedTime;
		this.savedName = _savedName;
	}
	

	public String getNoteID() {
		return noteID;
	}

	public int getBookID() {
		return bookID;
	}

	public String getSavedTime() {
		return savedTime;
	}

	public void setSavedTime(String savedTime) {
		this.savedTime = savedTime;
	}

	public String getSavedName() {
		return savedName;
	}

	public void setSavedName(String savedName) {
		this.savedName = savedName;
	}

	/**
	 * The keys must equal the Notes column names created in SellingDataOpenHelper. _ID is left
	 * out, so SQLite assigns it on insert.
	 */
	public ContentValues toContentValues(){	
		ContentValues values = new ContentValues();
		
		values.put("NoteID", this.noteID);
		values.put("BookID", this.bookID);
		values.put("SavedTime", this.savedTime);
		values.put("SavedName", this.savedName);

		return values;
	}
	
	public void outValues(){
		DebugMessage.functionLog(TAG, "outValues");
		DebugMessage.informationLog(TAG, "outValues", "NoteID: "+this.noteID);
		DebugMessage.informationLog(TAG, "outValues", "BookID: "+this.bookID);
		DebugMessage.informationLog(TAG, "outValues", "SavedTime: "+this.savedTime);
		DebugMessage.informationLog(TAG, "outValues", "SavedName: "+this.savedName);
	}
}
