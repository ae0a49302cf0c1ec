/*
 * Builds the share-message panel in code: a padded vertical box holding a title row (a label and a
 * close image) above a multi-line text field, with all sizes scaled by the DPI ratio from
 * CheckDeviceLayout. The constructor wires the close image to a listener on
 * Main.controller.clickFunction, so Main.controller must already exist when this panel is created.
 * Other code reads the typed text straight from the public shareMessageEditView field. setSize
 * works out the box's width and top offset from Config's screen size and can be called again
 * later.
 */
package jalsanor.hamastars.ebook.SocialShare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

/**
 * 分享截圖時輸入的訊息：和 SocialShareChoiceView 一起出現，以電子郵件分享時訊息成為信件內容
 * (ClickFunction.shareScreenshotViaEmailButtonListener 讀 shareMessageEditView)。
 * 關閉鈕(ClickFunction.closeInputSharedMessageWindowButtonListener)收起兩者。
 *
 * The message box sits in the upper part of the reading screen, SocialShareChoiceView's buttons
 * below it; setSize places it for the current Config.ScreenWidth/Height.
 */
public class InputSharedMessageLayout extends RelativeLayout {
	/** 訊息輸入框 */
	public EditText shareMessageEditView;

	private LinearLayout messageBox;
	/**
	 * Kept as a field rather than a local because setSize runs again after construction and needs
	 * it to scale the 600-unit width cap.
	 */
	private float scaledRatio = 1;

	public InputSharedMessageLayout(Context context) {
		super(context);
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		messageBox = new LinearLayout(context);
		messageBox.setOrientation(LinearLayout.VERTICAL);
		messageBox.setBackgroundColor(Color.parseColor("#FFE240"));
		int padding = (int) (8 * scaledRatio);
		messageBox.setPadding(padding, padding, padding, padding);
		// A clickable view consumes the touches that land on it, so taps inside the box stay in
		// the box and do not reach views underneath.
		messageBox.setClickable(true);

		LinearLayout titleBar = new LinearLayout(context);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		messageBox.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView titleView = new TextView(context);
		titleView.setText(Utility.getString("shareMessage", "分享訊息"));
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scaledRatio);
		// Zero width with weight 1 gives the title all the width left after the fixed-size close
		// button, which pushes that button to the right end of the row.
		titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// For example, a ratio of 1.5 gives a 60 px square close button.
		int buttonSize = (int) (40 * scaledRatio);
		ImageView closeButton = new ImageView(context);
		closeButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
		closeButton.setOnClickListener(Main.controller.clickFunction.closeInputSharedMessageWindowButtonListener);
		titleBar.addView(closeButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

		shareMessageEditView = new CustomEditText(context);
		shareMessageEditView.setBackgroundColor(Color.WHITE);
		shareMessageEditView.setTextColor(Color.BLACK);
		shareMessageEditView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * scaledRatio);
		shareMessageEditView.setGravity(Gravity.TOP | Gravity.LEFT);
		shareMessageEditView.setHint(Utility.getString("inputShareMessage", "請輸入要一起分享的訊息"));
		// Three lines keeps the field tall even when it is empty; its WRAP_CONTENT height lets it
		// grow as more text is typed.
		shareMessageEditView.setMinLines(3);
		messageBox.addView(shareMessageEditView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		addView(messageBox);
		// Replaces the default layout params that addView gave messageBox, so the box gets its
		// first position and width here.
		setSize();
	}

	/**
	 * 訊息框寬度為畫面的 4/5(最多 600 單位)，水平置中，上緣在畫面高度的 1/8
	 */
	public void setSize() {
		// Examples: a 1080 px wide screen at ratio 2 gives min(864, 1200) = 864 px; a 1600 px
		// screen at ratio 1 gives min(1280, 600) = 600 px.
		int width = Math.min(Config.ScreenWidth * 4 / 5, (int) (600 * scaledRatio));
		// A zero or negative Config.ScreenWidth would make the width zero or less, so the scaled
		// cap is used instead.
		if (width <= 0)
			width = (int) (600 * scaledRatio);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// For example, a 1920 px tall screen puts the box 240 px below the top.
		params.topMargin = Config.ScreenHeight / 8;
		messageBox.setLayoutParams(params);
	}
}
