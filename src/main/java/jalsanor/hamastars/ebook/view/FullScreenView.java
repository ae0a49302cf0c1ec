/*
 * Black container, hidden when created, that consumes every touch reaching it.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 蓋住整個畫面的容器，用來全螢幕播放(例如連結到的影片)。
 * 第一個子 view 是全螢幕的內容，MotherBoard 換尺寸時會跟著調整它的大小。
 * 顯示時攔下所有觸控，底下的書頁不會被點到；內容由使用的一方加入與移除。
 */
public class FullScreenView extends RelativeLayout {

	public FullScreenView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setVisibility(GONE);
	}

	/**
	 * 子 view 沒有處理的觸控也不往下傳
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Default handling still runs, but true is always returned, so no touch reaches the views
		// underneath.
		super.onTouchEvent(event);
		return true;
	}
}
