package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.DarkButtonBar;

/**
 * 分享方式的選擇：以 LINE(ClickFunction.shareScreenshotViaLineButtonListener)或電子郵件
 * (ClickFunction.shareScreenshotViaEmailButtonListener)分享截圖。
 *
 * It is shown after the screenshot range is chosen, always together with the message box
 * (InputSharedMessageLayout), which is why showing this view shows the message box too; the
 * message box's close button closes both. The buttons sit below the message box.
 */
public class SocialShareChoiceView extends RelativeLayout {
	private DarkButtonBar buttonBar;

	public SocialShareChoiceView(Context context) {
		super(context);

		buttonBar = new DarkButtonBar(context, 6);
		// Clickable, so taps between the buttons stop at the bar and do not reach the page.
		buttonBar.setClickable(true);
		buttonBar.addButton(Utility.getString("shareViaLine", "LINE"), 140, Main.controller.clickFunction.shareScreenshotViaLineButtonListener);
		buttonBar.addButton(Utility.getString("shareViaEmail", "電子郵件"), 140, Main.controller.clickFunction.shareScreenshotViaEmailButtonListener);

		addView(buttonBar);
		setSize();
	}

	/**
	 * 按鈕列水平置中，在畫面高度的 1/2 處(訊息框的下方)
	 */
	public void setSize() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The bar is at half the screen height, below the message box that starts at one eighth.
		// At 1920 px high that puts the bar at 960 and the box top at 240.
		params.topMargin = Config.ScreenHeight / 2;
		buttonBar.setLayoutParams(params);
	}

	/**
	 * 顯示時訊息框一起出現
	 */
	@Override
	public void setVisibility(int visibility) {
		// Only VISIBLE affects the message box. Hiding this view leaves the box as it is; the
		// box's own close button hides both.
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE && Main.controller != null && Main.controller.inputSharedMessageLayout != null) {
			// The box is resized before it is shown so it fits the current screen. bringToFront
			// keeps it above views added after it.
			Main.controller.inputSharedMessageLayout.setSize();
			Main.controller.inputSharedMessageLayout.setVisibility(View.VISIBLE);
			Main.controller.inputSharedMessageLayout.bringToFront();
		}
	}
}
