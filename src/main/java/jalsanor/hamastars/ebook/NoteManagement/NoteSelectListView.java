package jalsanor.hamastars.ebook.NoteManagement;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;

/**
 * 選擇筆記：lists the notes of the open book that are kept on this device (the Notes table, newest
 * first, with the name given when the note was saved) and shows the chosen one on the pages.
 *
 * The note in use is marked. Choosing another note keeps the notes of the one in use first (when
 * they are the user's own notes), then makes the chosen note the book's current note
 * (&lt;book&gt;/&lt;Config.userCreateObjectDirectoryName&gt;/&lt;Config.currentNoteFileName&gt;
 * holds its id) and loads it onto the pages, the way the reader loads the current note when a book
 * opens.
 */
public class NoteSelectListView extends FrameLayout {

	private static final String TAG = "NoteSelectListView";

	/** 對話框未縮放的大小 */
	private static final int DIALOG_WIDTH = 400;
	private static final int DIALOG_HEIGHT = 420;

	protected Context context = null;
	protected BasicDialogView dialogView = null;
	private ScrollView listScrollView = null;
	protected LinearLayout listLayout = null;
	/**
	 * This is never null; when there is no database or book, it stays empty.
	 */
	protected ArrayList<NoteData> noteList = new ArrayList<NoteData>();

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * This is the text size in pixels before scaling; setSize multiplies it by the ratio.
	 */
	private float textSize = 18;

	public NoteSelectListView(Context context) {
		super(context);
		this.context = context;
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;

		dialogView = BasicDialogView.addCentered(this, Utility.getString("selectNote", "選擇筆記"));

		listScrollView = new ScrollView(context);
		listScrollView.setBackgroundColor(Color.WHITE);
		dialogView.getContent().addView(listScrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listScrollView.addView(listLayout, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// The view stays hidden until show.
		setVisibility(View.GONE);
	}

	public void show() {
		setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		reloadList();
		setSize();
		setVisibility(View.VISIBLE);
		// This puts the dialog above the other children of its parent.
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * 依螢幕大小設定對話框與列表的大小
	 */
	public void setSize() {
		float[] scaledRatio = getScaledRatio();
		// Only the second ratio is used. For example, a ratio of 1.5 gives a 600×630 dialog, 15 px
		// padding and 27 px text.
		dialogView.setToTargetSize((int) (DIALOG_WIDTH * scaledRatio[1]), (int) (DIALOG_HEIGHT * scaledRatio[1]));
		dialogView.setSizeWithoutScale();
		int padding = (int) (10 * scaledRatio[1]);
		// Only note rows are styled; the separators are plain Views and keep their 1 px height.
		for (int i = 0; i < listLayout.getChildCount(); i++) {
			View row = listLayout.getChildAt(i);
			if (row instanceof TextView) {
				((TextView) row).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scaledRatio[1]);
				row.setPadding(padding, padding, padding, padding);
			}
		}
	}

	private float[] getScaledRatio() {
		if (screenWidth <= 0 || screenHeight <= 0)
			// 螢幕大小還不知道時只依 dpi 縮放
			return new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		return CheckDeviceLayout.scaledRatioOfView(DIALOG_WIDTH, DIALOG_HEIGHT, screenWidth, screenHeight);
	}

	/**
	 * 重新讀取本書的筆記列表
	 */
	public void reloadList() {
		listLayout.removeAllViews();
		// The list starts out empty, so when there is no database helper or no book the "no note"
		// row is shown.
		noteList = new ArrayList<NoteData>();
		if (GlobalSetting.dataOpenHelper != null && Main.bookData != null)
			noteList = NoteDataOperator.Notes.getNotesByBookID(GlobalSetting.dataOpenHelper, Main.bookData.getBookID());

		// The empty row has no listeners, so tapping it does nothing.
		if (noteList.isEmpty()) {
			TextView emptyView = createRow(Utility.getString("noNote", "沒有筆記"));
			emptyView.setTextColor(Color.GRAY);
			listLayout.addView(emptyView);
			return;
		}
		for (int i = 0; i < noteList.size(); i++) {
			final NoteData note = noteList.get(i);
			String name = note.getSavedName();
			if (name == null || name.equals(""))
				name = note.getNoteID();
			if (note.getNoteID().equals(Main.currentNoteID))
				name = name + " " + Utility.getString("currentNote", "(使用中)");
			TextView row = createRow(name);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectNote(note);
				}
			});
			row.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onNoteLongClick(note);
				}
			});
			// The note in use is marked twice: by the text added above and by this background.
			if (note.getNoteID().equals(Main.currentNoteID))
				row.setBackgroundColor(Color.parseColor("#FFF4C0"));
			listLayout.addView(row);

			View line = new View(context);
			line.setBackgroundColor(Color.LTGRAY);
			// A 1 px separator follows every row, including the last one.
			listLayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		}
	}

	private TextView createRow(String text) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setTextColor(Color.BLACK);
		row.setSingleLine(true);
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * A long press does nothing here; the note list of the toolbar deletes notes with it.
	 */
	protected boolean onNoteLongClick(NoteData note) {
		// Returning false leaves the press unconsumed, so releasing it counts as a tap and opens
		// the note.
		return false;
	}

	/**
	 * 改用選擇的筆記
	 */
	protected void selectNote(NoteData note) {
		if (Main.controller == null)
			return;
		// Choosing the note already in use only closes the list.
		if (note.getNoteID().equals(Main.currentNoteID)) {
			hide();
			return;
		}
		DebugMessage.informationLog(TAG, "selectNote", note.getNoteID());

		// The user's own notes of the note in use are kept before the other note is shown.
		if (Main.controller.noteSource == GlobalSetting.NoteSource.local && Main.currentNoteID != null)
			Main.controller.saveUserCreateObject(false);

		File dir = new File(Config.getTargetDirectoryPath() + File.separator + Config.userCreateObjectDirectoryName);
		// The folder is created so the write below has somewhere to go.
		if (!dir.exists())
			dir.mkdirs();
		// 將 note id 寫入檔案中，字串直接儲存不做加密
		FileOperation.writeStringToFile(dir.getAbsolutePath() + File.separator + Config.currentNoteFileName, note.getNoteID());
		// The file and Main.currentNoteID both name the chosen note before it is loaded.
		Main.currentNoteID = note.getNoteID();

		Main.controller.loadUserCreateObject();
		// changeNoteSource switches download to local and shows the loaded note on every page.
		Main.controller.noteSource = GlobalSetting.NoteSource.download;
		Main.controller.changeNoteSource();

		String name = note.getSavedName();
		new ToastMsg(context, Utility.getString("noteOpened", "已開啟筆記") + " " + (name == null ? note.getNoteID() : name));
		hide();
	}
}
