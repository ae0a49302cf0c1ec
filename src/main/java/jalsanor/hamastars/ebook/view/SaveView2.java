/*
 * Save dialog offering a radio choice among saving locally, a local release and an upload; what OK
 * does is left to the listener from setOKListener, which reads the three public RadioButton
 * fields. buildOptions rebuilds the group on every show, adding the release option only when the
 * edit-mark file exists in the target directory and the upload option only when logged in, and
 * checking save-local first. callEditDone is a separate step that closes the keyboard, drops focus
 * and clears object selection before a save.
 */
package jalsanor.hamastars.ebook.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 編輯電子書時的儲存對話框：選擇「儲存本機」、「本機發佈」或「上傳電子書」後按確定。
 * 確定鈕要做的事由 setOKListener 給的 listener 決定，它以三個 RadioButton 判斷選擇。
 * 「本機發佈」只在電子書仍在編輯中(有 Config.isEditBook 標記檔)時出現，「上傳電子書」只在已登入時出現；
 * 不出現的選項其欄位為 null。選項在每次 show 時依當時的狀態重建。
 */
public class SaveView2 extends FrameLayout {

	private Context context = null;
	private BasicDialogView dialogView = null;
	private LinearLayout contentLayout = null;
	private RadioGroup radioGroup = null;
	private BlackTextButton okButton = null;

	/** 上傳電子書；未登入時為 null */
	public RadioButton uploadRadioButton = null;
	/** 本機發佈；電子書已發佈時為 null */
	public RadioButton localReleaseRadioButton = null;
	/** 儲存本機 */
	public RadioButton saveLocalRadioButton = null;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private float textSize = 20;

	public SaveView2(Context context) {
		super(context);
		this.context = context;
		// Screen size starts from Config and can be replaced by setScreenSize; setSize reads these
		// copies.
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;

		dialogView = BasicDialogView.addCentered(this, Utility.getString("save", "儲存"));

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		dialogView.getContent().addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		contentLayout.addView(radioGroup);

		okButton = new BlackTextButton(context, Utility.getString("okMsg", "確定"));
		okButton.setButtonWidth(100);
		contentLayout.addView(okButton);

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		// Built once here so the public fields are set before the first show.
		buildOptions();
		setVisibility(View.GONE);
	}

	/**
	 * 依目前狀態建立選項：已登入才能上傳，編輯中才能發佈
	 */
	private void buildOptions() {
		// Old buttons and check are cleared, so each build starts from an empty group.
		radioGroup.removeAllViews();
		radioGroup.clearCheck();

		saveLocalRadioButton = createRadioButton(Utility.getString("saveLocal", "儲存本機"));
		radioGroup.addView(saveLocalRadioButton);

		File editMarkFile = new File(Config.getTargetDirectoryPath() + File.separator + Config.isEditBook);
		if (editMarkFile.exists()) {
			localReleaseRadioButton = createRadioButton(Utility.getString("localRelease", "本機發佈"));
			radioGroup.addView(localReleaseRadioButton);
		} else {
			localReleaseRadioButton = null;
		}

		if (GlobalSetting.isLogIn) {
			uploadRadioButton = createRadioButton(Utility.getString("uploadEBook", "上傳電子書"));
			radioGroup.addView(uploadRadioButton);
		} else {
			uploadRadioButton = null;
		}

		// Save-local is added on every build, so the group never starts without a checked option.
		radioGroup.check(saveLocalRadioButton.getId());
	}

	private RadioButton createRadioButton(String text) {
		RadioButton radioButton = new RadioButton(context);
		// A fresh id per button, so RadioGroup can track the check and check() can select by id.
		radioButton.setId(View.generateViewId());
		radioButton.setText(text);
		radioButton.setTextColor(Color.BLACK);
		return radioButton;
	}

	/**
	 * 確定鈕的動作
	 */
	public void setOKListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	public void show() {
		// Rebuilt before sizing, since setSize styles whatever buttons are in the group now.
		buildOptions();
		setSize();
		setVisibility(View.VISIBLE);
		// Brought to front so the dialog sits above sibling views.
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * 儲存前結束進行中的編輯：收起鍵盤、放掉輸入焦點、取消物件的選取框，讓儲存的內容是完成的狀態
	 */
	public void callEditDone() {
		// The focused view is found through the Activity; other contexts skip the keyboard step.
		if (context instanceof Activity) {
			View focusView = ((Activity) context).getCurrentFocus();
			if (focusView != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				focusView.clearFocus();
			}
		}
		// Clears object selection through goezbController when both exist.
		if (Main.controller != null && Main.controller.goezbController != null)
			Main.controller.goezbController.clearObjectFoucse();
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * 依螢幕大小設定文字與按鈕大小
	 */
	public void setSize() {
		float[] scaledRatio;
		if (screenWidth <= 0 || screenHeight <= 0)
			// 螢幕大小還不知道時只依 dpi 縮放
			scaledRatio = new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		else
			scaledRatio = CheckDeviceLayout.scaledRatioOfView(300, 260, screenWidth, screenHeight);
		// Ratios come from fitting a base 300 x 260 dialog into the screen; [0] scales text, [1]
		// scales margins.
		int margin = (int) (6 * scaledRatio[1]);
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			// Only RadioButtons are added to the group, so this cast holds.
			RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
			radioButton.setTextSize(textSize * scaledRatio[0]);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, margin, margin, margin);
			radioButton.setLayoutParams(params);
		}
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = margin;
		okButton.setLayoutParams(buttonParams);
		// Bounds the button by the stored screen size before sizing it.
		okButton.setParentBoundedSize(screenWidth, screenHeight);
		okButton.setSize();

		// Dialog size is recomputed last, after all content sizes are set.
		dialogView.calculateNonScaledSize();
		dialogView.setSize();
	}
}
