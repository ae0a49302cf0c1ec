/*
 * Builds the first panel of screenshot sharing: a translucent bar at the top centre with two
 * buttons, whole page or rectangle, and a hint line that starts hidden. Both buttons pass their
 * clicks to listeners on Main.controller.clickFunction, which must exist before this panel is
 * built. This class keeps no mode flag of its own. The two turn methods only restyle the rectangle
 * button and show or hide the hint, so whether rectangle mode is on is decided by whoever calls
 * them.
 */
package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 螢幕截圖分享的第一步：選擇截取整頁(ClickFunction.shareFullScreenButtonListener)或框選一塊
 * (ClickFunction.shareSubScreenButtonListener)。
 *
 * The choice bar sits at the top of the reading screen; the rest of this full-screen panel lets
 * touches through, so the rectangle can be drawn on the page while the panel is shown. While the
 * rectangle choice is on (turnOnshareSubScreenButton) its button is marked and a hint says what to
 * do.
 */
public class ScreenshotChoiceLayout extends RelativeLayout {
	private LinearLayout choiceBar;
	private BlackTextButton fullScreenButton;
	private BlackTextButton subScreenButton;
	private TextView hintView;

	public ScreenshotChoiceLayout(Context context) {
		super(context);
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		choiceBar = new LinearLayout(context);
		choiceBar.setOrientation(LinearLayout.VERTICAL);
		choiceBar.setGravity(Gravity.CENTER_HORIZONTAL);
		// An alpha of 160 out of 255 leaves the page partly visible behind the bar.
		choiceBar.setBackgroundColor(Color.argb(160, 0, 0, 0));
		int padding = (int) (6 * scaledRatio);
		choiceBar.setPadding(padding, padding, padding, padding);
		// 按鈕列本身吃掉觸控，避免點到底下的書頁
		choiceBar.setClickable(true);

		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		choiceBar.addView(buttonRow);

		fullScreenButton = new BlackTextButton(context, Utility.getString("shareFullScreen", "整頁分享"));
		fullScreenButton.setButtonWidth(140);
		fullScreenButton.setSize();
		fullScreenButton.setOnClickListener(Main.controller.clickFunction.shareFullScreenButtonListener);
		buttonRow.addView(fullScreenButton);

		subScreenButton = new BlackTextButton(context, Utility.getString("shareSubScreen", "框選分享"));
		subScreenButton.setButtonWidth(140);
		subScreenButton.setSize();
		subScreenButton.setOnClickListener(Main.controller.clickFunction.shareSubScreenButtonListener);
		buttonRow.addView(subScreenButton);

		hintView = new TextView(context);
		hintView.setText(Utility.getString("selectShareRange", "請在書頁上拖曳，框選要分享的範圍"));
		hintView.setTextColor(Color.WHITE);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * scaledRatio);
		// GONE rather than INVISIBLE, so the bar takes only the button row's height until
		// rectangle mode shows the hint.
		hintView.setVisibility(View.GONE);
		choiceBar.addView(hintView);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// For example, a ratio of 2 puts the bar 20 px below the top edge.
		params.topMargin = (int) (10 * scaledRatio);
		addView(choiceBar, params);
	}

	/**
	 * 框選模式開啟：框選按鈕標示為選取，並顯示提示
	 */
	public void turnOnshareSubScreenButton() {
		// The same highlight value that MultiSelectionAnswerView uses to mark a chosen option.
		subScreenButton.setBackgroundColor(Color.parseColor("#FFE240"));
		hintView.setVisibility(View.VISIBLE);
	}

	public void turnOffshareSubScreenButton() {
		// Undoes turnOnshareSubScreenButton: the highlight is cleared and the hint is removed, so
		// the bar shrinks back. Calling it when the mode is already off changes nothing visible.
		subScreenButton.setBackgroundColor(Color.TRANSPARENT);
		hintView.setVisibility(View.GONE);
	}
}
