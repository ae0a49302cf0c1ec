/*
 * Builds the minimised form of the wrong-answer list: one dpi-scaled icon at the right edge,
 * placed with the same top margin as WrongQuestionView, that restores the full list when clicked.
 */
package jalsanor.hamastars.ebook.Record;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 縮小的錯題列表：只有一個圖示，留在 WrongQuestionView 的右上角位置；點一下
 * (ClickFunction.wrongQuestionMaxButton) 換回完整的列表。
 */
public class WrongQuestionMinView extends RelativeLayout {

	public WrongQuestionMinView(Context context) {
		super(context);
		// 40 scaled by the dpi ratio; at 1.5 the icon is 60 px square.
		int iconSize = (int) (40 * CheckDeviceLayout.scaledRatioByDpi());

		ImageView iconView = new ImageView(context);
		iconView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("reviseViewHideButton.png")));
		addView(iconView, new RelativeLayout.LayoutParams(iconSize, iconSize));
		// Main.controller must exist when this view is built, because the listener comes from it;
		// the listener sits on the whole layout, not just the icon.
		setOnClickListener(Main.controller.clickFunction.wrongQuestionMaxButton);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Landscape puts it a tenth of the way down the screen, portrait a third; a portrait
		// height of 800 gives a margin of 266.
		params.topMargin = (Config.ScreenWidth > Config.ScreenHeight) ? Config.ScreenHeight / 10 : Config.ScreenHeight / 3;
		setLayoutParams(params);
	}
}
