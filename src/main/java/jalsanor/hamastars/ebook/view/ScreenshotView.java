/*
 * Image view that starts hidden, stretches any bitmap to its full bounds, and through resumeImage
 * drops the image and hides again.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 顯示書頁截圖的 view：翻頁效果進行時，以目前書頁的截圖(setImageBitmap)蓋在書頁上。
 * 換頁完成後以 resumeImage 回到原本的狀態：放掉截圖並隱藏，讓真正的書頁顯示出來。
 */
public class ScreenshotView extends ImageView {

	public ScreenshotView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setVisibility(GONE);
	}

	/**
	 * 放掉截圖並隱藏
	 */
	public void resumeImage() {
		setImageDrawable(null);
		setVisibility(GONE);
	}
}
