package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 分享方式的選擇：以 LINE(ClickFunction.shareScreenshotViaLineButtonListener)或電子郵件
 * (ClickFunction.shareScreenshotViaEmailButtonListener)分享截圖。
 *
 * It is shown after the screenshot range is chosen, always together with the message box
 * (InputSharedMessageLayout), which is why showing this view shows the message box too; the
 * message box's close button closes both. The buttons sit below the message box.
 */
public class SocialShareChoiceView extends RelativeLayout {
	private LinearLayout buttonBar;
	private float scaledRatio = 1;

	public SocialShareChoiceView(Context context) {
		super(context);
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.CENTER);
		buttonBar.setBackgroundColor(Color.argb(160, 0, 0, 0));
		int padding = (int) (6 * scaledRatio);
		buttonBar.setPadding(padding, padding, padding, padding);
		buttonBar.setClickable(true);

		BlackTextButton lineButton = new BlackTextButton(context, Utility.getString("shareViaLine", "LINE"));
		lineButton.setButtonWidth(140);
		lineButton.setSize();
		lineButton.setOnClickListener(Main.controller.clickFunction.shareScreenshotViaLineButtonListener);
		buttonBar.addView(lineButton);

		BlackTextButton emailButton = new BlackTextButton(context, Utility.getString("shareViaEmail", "電子郵件"));
		emailButton.setButtonWidth(140);
		emailButton.setSize();
		emailButton.setOnClickListener(Main.controller.clickFunction.shareScreenshotViaEmailButtonListener);
		buttonBar.addView(emailButton);

		addView(buttonBar);
		setSize();
	}

	/**
	 * 按鈕列水平置中，在畫面高度的 1/2 處(訊息框的下方)
	 */
	public void setSize() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = Config.ScreenHeight / 2;
		buttonBar.setLayoutParams(params);
	}

	/**
	 * 顯示時訊息框一起出現
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE && Main.controller != null && Main.controller.inputSharedMessageLayout != null) {
			Main.controller.inputSharedMessageLayout.setSize();
			Main.controller.inputSharedMessageLayout.setVisibility(View.VISIBLE);
			Main.controller.inputSharedMessageLayout.bringToFront();
		}
	}
}
