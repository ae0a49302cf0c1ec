package jalsanor.hamastars.ebook.NoteManagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 本機筆記列表 (toolbar button "筆記列表"): the notes of the book saved on this device ("另存筆記"
 * saves them). A tap shows a note on the pages (see NoteSelectListView); a long press deletes a
 * note after asking, with its folder
 * &lt;book&gt;/&lt;Config.userCreateObjectDirectoryName&gt;/&lt;note id&gt;. The note in use cannot be
 * deleted.
 */
public class LocalNoteListView extends NoteSelectListView {

	private static final String TAG = "LocalNoteListView";

	public LocalNoteListView(Context context) {
		super(context);
		dialogView.setTitle(Utility.getString("noteList", "筆記列表"));
	}

	/**
	 * 依螢幕大小排版；reload also reads the list again (a note may have been saved since).
	 */
	public void setSize(boolean reload) {
		// The screen size is read again here, since it may have changed since the view was built.
		setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		if (reload)
			reloadList();
		// setSize styles only the rows present at the time, so it runs after the list is reloaded.
		setSize();
	}

	@Override
	protected boolean onNoteLongClick(final NoteData note) {
		// Returning true consumes the long press, so no tap follows it and the note in use is not
		// opened either.
		if (note.getNoteID().equals(Main.currentNoteID)) {
			new ToastMsg(context, Utility.getString("currentNoteCannotDelete", "使用中的筆記無法刪除"));
			return true;
		}
		String name = note.getSavedName();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("deleteNote", "刪除筆記"));
		// The note id stands in when the note was saved without a name.
		builder.setMessage(name == null ? note.getNoteID() : name);
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteNote(note);
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
		builder.show();
		return true;
	}

	private void deleteNote(NoteData note) {
		DebugMessage.informationLog(TAG, "deleteNote", note.getNoteID());
		// The database row goes first; the folder is removed afterwards.
		NoteDataOperator.Notes.deleteNote(GlobalSetting.dataOpenHelper, note.getNoteID());
		// an empty id would name the notes folder itself, and an id is never a path
		String noteID = note.getNoteID();
		if (noteID != null && noteID.length() > 0 && !noteID.contains(File.separator) && !noteID.contains("..")) {
			File folder = new File(Config.getTargetDirectoryPath() + File.separator + Config.userCreateObjectDirectoryName
					+ File.separator + noteID);
			if (folder.exists())
				FileOperation.delFolder(folder.getAbsolutePath());
		}
		// The list is read and laid out again so the deleted row disappears, and the new rows get
		// their scaled size.
		reloadList();
		setSize();
	}
}
