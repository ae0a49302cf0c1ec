/*
 * Shows an in-layout dialog with a name field and Save and Cancel buttons that stores the current
 * user-created objects as a new named note. show fills in a default name, rescales the children
 * and brings the view to the front. Save writes a timestamp note ID into a marker file, inserts a
 * NoteData row, creates a per-note directory, has Main.controller copy and save the objects, and
 * switches the note source before hiding. Hiding only sets the view GONE, so the same instance and
 * field are reused by the next show.
 */
package jalsanor.hamastars.ebook.NoteManagement;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class SaveNewNoteView extends FrameLayout {

	private String TAG = "SaveNewNoteView";
	
	private Context context = null;

	private BasicDialogView dialogView = null;

	private BlackTextButton saveButton = null;

	private BlackTextButton cancelBtn = null;
	
	public CustomEditText noteNameEditView = null;

	/**
	 * Base sizes in unscaled units; setSize multiplies them by the ratios from CheckDeviceLayout.
	 */
	private float textViewSize = 20;

	private int noteNameEditWidth = 280;

	private int noteNameEditHeight = 40;

	public SaveNewNoteView(Context context) {
		super(context);
		this.context = context;
		removeAllViews();

		dialogView = new BasicDialogView(context);
		dialogView.setTitle(Utility.getString("saveNewNote","另存筆記"));

		this.addView(dialogView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		LinearLayout dialogContent = new LinearLayout(context);
		dialogContent.setOrientation(LinearLayout.VERTICAL);
		dialogContent.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams dialogContentParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		dialogView.getContent().addView(dialogContent, dialogContentParam);

		noteNameEditView = new CustomEditText(context);
		noteNameEditView.setLines(1);
		// This dpi-based size is provisional; setSize replaces it with one scaled to the dialog
		// size.
		LinearLayout.LayoutParams noteNameEditParam = new LinearLayout.LayoutParams(
				(int) (noteNameEditWidth * CheckDeviceLayout.scaledRatioByDpi()),
				(int) (noteNameEditHeight * CheckDeviceLayout.scaledRatioByDpi()));
		dialogContent.addView(noteNameEditView, noteNameEditParam);

		// create buttons
		LinearLayout buttonLayout = new LinearLayout(context);
		dialogContent.addView(buttonLayout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		saveButton = new BlackTextButton(context, Utility.getString("save","儲存"));
		// A 1 by 1 parent size is a placeholder until calculateNonScaledSize has run and the real
		// dialog size can be read below.
		saveButton.setParentSize(1, 1);
		saveButton.setParentBoundedSize(-1, -1);
		saveButton.setButtonWidth(70);
		buttonLayout.addView(saveButton);

		cancelBtn = new BlackTextButton(context, Utility.getString("cancelMsg","取消"));
		cancelBtn.setParentSize(1, 1);
		cancelBtn.setParentBoundedSize(-1, -1);
		cancelBtn.setButtonWidth(70);
		buttonLayout.addView(cancelBtn);
		
		// Must run before getDialogWidth and getDialogHeight, which are passed on to both buttons.
		dialogView.calculateNonScaledSize();
		saveButton.setParentSize(dialogView.getDialogWidth(),
				dialogView.getDialogHeight());
		cancelBtn.setParentSize(dialogView.getDialogWidth(),
				dialogView.getDialogHeight());
		
		
		setSize();

		saveButton.setOnClickListener(saveButtonClick);
		cancelBtn.setOnClickListener(cancelButtonClick);
		
	}

	/**
	 * scaledRatio[0] scales the text size and scaledRatio[1] all lengths; with scaledRatio[1] at
	 * 1.5 the field becomes 420 by 60 and each button's top margin 15, after which the dialog
	 * itself is resized.
	 */
	public void setSize() {
		float[] scaledRatio = CheckDeviceLayout.scaledRatioOfView(
				dialogView.getDialogWidth(), dialogView.getDialogHeight(), -1,
				-1);

		noteNameEditView
				.setTextSize((int) (textViewSize * scaledRatio[0]));
		LinearLayout.LayoutParams noteNameEditParam = new LinearLayout.LayoutParams(
				(int) (noteNameEditWidth * scaledRatio[1]),
				(int) (noteNameEditHeight * scaledRatio[1]));
		noteNameEditView.setLayoutParams(noteNameEditParam);

		// The cast holds because the buttons were added to a LinearLayout without explicit params,
		// which gives them LinearLayout.LayoutParams.
		LinearLayout.LayoutParams saveButtonParam = (LinearLayout.LayoutParams) saveButton
				.getLayoutParams();
		saveButtonParam.topMargin = (int) (10 * scaledRatio[1]);
		saveButton.setLayoutParams(saveButtonParam);
		saveButton.setSize();

		LinearLayout.LayoutParams cancelButtonParam = (LinearLayout.LayoutParams) cancelBtn
				.getLayoutParams();
		cancelButtonParam.topMargin = (int) (10 * scaledRatio[1]);
		cancelBtn.setLayoutParams(cancelButtonParam);
		cancelBtn.setSize();

		dialogView.setSize();
	}

	private OnClickListener cancelButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hide();
		}
	};

	
	private OnClickListener saveButtonClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Makes sure the user-object directory exists before the marker file is created inside
			// it.
			File f = new File(Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName);
			if(!f.exists())
				f.mkdirs();
				
			f = new File(Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Config.currentNoteFileName);
			
			if(!f.exists())
			{
				try{
					f.createNewFile();
				}catch(IOException e)
				{
					DebugMessage.errorLog(TAG, "saveButtonClick", e.toString());
				}
			}
			// One Date feeds the note ID, the marker file contents and the NoteData timestamp, so
			// all three match; the 14-digit format has one-second resolution, so two saves in the
			// same second produce the same ID.
			Date d = new Date();
			SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.TAIWAN);
			Main.currentNoteID = timestampFormat.format(d);
			// 將 note id 寫入檔案中，字串直接儲存不做加密
			FileOperation.writeStringToFile(f.getAbsolutePath(), timestampFormat.format(d));
			
			// NoteData receives the note ID, the current book's ID, the timestamp and the name
			// typed into the field.
			NoteDataOperator.Notes.insertNote(GlobalSetting.dataOpenHelper, new NoteData(Main.currentNoteID, Main.bookData.getBookID(), timestampFormat.format(d), noteNameEditView.getText().toString()));
			
			// Each note gets its own directory named by its ID, created before the controller
			// copies and saves objects.
			f = new File(Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Main.currentNoteID);
			if(!f.exists())
				f.mkdirs();
			
			Main.controller.copyExternalUserCreateObject();
			Main.controller.saveUserCreateObject(true);
			
			//將 筆記標籤  設定為 顯示
			Main.controller.noteSource = GlobalSetting.NoteSource.download;
			Main.controller.changeNoteSource();
			
			hide();
		}
	};
	
	public void hide() {
		setVisibility(GONE);
	}

	public void show()
	{
		// The default name is the current minute in yyyy/MM/dd HH:mm form followed by the
		// localized word for note.
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.TAIWAN);
		noteNameEditView.setText(timestamp.format(new Date())+" "+Utility.getString("note","筆記"));
		// Recomputed on every show so the children match the dialog's current size.
		setSize();
		setVisibility(VISIBLE);
		bringToFront();
	}


}
