package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.DarkButtonBar;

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

		DarkButtonBar confirmBar = new DarkButtonBar(context, 6);
		// Only the bar takes touches. Elsewhere on the panel, touches pass through so the
		// rectangle can still be moved.
		confirmBar.setClickable(true);
		// Main.controller must be set before this layout is made.
		confirmBar.addButton(Utility.getString("okMsg", "確定"), 120, Main.controller.clickFunction.confirmShareSubScreenshotButtonListener);
		confirmBar.addButton(Utility.getString("reselect", "重選"), 120, Main.controller.clickFunction.cancelShareSubScreenshotButtonListener);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bar sits 90 units above the bottom edge so it stays above the sub toolbar. At a
		// ratio of 2 that is 180 px.
		params.bottomMargin = (int) (90 * scaledRatio);
		addView(confirmBar, params);
	}
}
