/*
 * A full-screen FrameLayout container whose setSize copies Config's screen size into its existing
 * layout params.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * 文字輸入用的容器，蓋滿整個畫面；轉向時以 setSize 配合新的螢幕大小。
 */
public class TextInputView extends FrameLayout {

	public TextInputView(Context context) {
		super(context);
	}

	/**
	 * 大小設為目前的螢幕大小(放進 layout 之後才有作用)
	 */
	public void setSize() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// The view has no layout params before it is added to a parent, so nothing is changed
		// then.
		if (params == null)
			return;
		params.width = Config.ScreenWidth;
		params.height = Config.ScreenHeight;
		setLayoutParams(params);
	}
}
