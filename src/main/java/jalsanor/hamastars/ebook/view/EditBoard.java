/*
 * Container that holds a screen size, taken from Config when built and replaceable by
 * setScreenSize; setSize copies it into the params the parent layout gave it.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * 編輯板：蓋滿整個畫面的容器，轉向時以 setScreenSize 與 setSize 配合新的螢幕大小。
 */
public class EditBoard extends RelativeLayout {

	private int screenWidth = 0;
	private int screenHeight = 0;

	public EditBoard(Context context) {
		super(context);
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * 大小設為螢幕大小(放進 layout 之後才有作用)
	 */
	public void setSize() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			return;
		params.width = screenWidth;
		params.height = screenHeight;
		// Setting the params again makes the new width and height take effect through a new
		// layout.
		setLayoutParams(params);
	}
}
