package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 框選截圖後的確認列：「確定」進入分享方式的選擇(ClickFunction.confirmShareSubScreenshotButtonListener)，
 * 「重選」清除框選回到最初(ClickFunction.cancelShareSubScreenshotButtonListener)。
 *
 * The bar sits at the bottom centre of the reading screen, above the sub toolbar; the rest of the
 * full-screen panel lets touches through, so the rectangle can still be moved. InitialLayoutView
 * builds it again when the screen size changes.
 */
public class SubScreenshotConfirmLayout extends RelativeLayout {

	public SubScreenshotConfirmLayout(Context context) {
		super(context);
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		LinearLayout confirmBar = new LinearLayout(context);
		confirmBar.setOrientation(LinearLayout.HORIZONTAL);
		confirmBar.setGravity(Gravity.CENTER);
		confirmBar.setBackgroundColor(Color.argb(160, 0, 0, 0));
		int padding = (int) (6 * scaledRatio);
		confirmBar.setPadding(padding, padding, padding, padding);
		confirmBar.setClickable(true);

		BlackTextButton confirmButton = new BlackTextButton(context, Utility.getString("okMsg", "確定"));
		confirmButton.setButtonWidth(120);
		confirmButton.setSize();
		confirmButton.setOnClickListener(Main.controller.clickFunction.confirmShareSubScreenshotButtonListener);
		confirmBar.addView(confirmButton);

		BlackTextButton cancelButton = new BlackTextButton(context, Utility.getString("reselect", "重選"));
		cancelButton.setButtonWidth(120);
		cancelButton.setSize();
		cancelButton.setOnClickListener(Main.controller.clickFunction.cancelShareSubScreenshotButtonListener);
		confirmBar.addView(cancelButton);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (int) (90 * scaledRatio);
		addView(confirmBar, params);
	}
}
