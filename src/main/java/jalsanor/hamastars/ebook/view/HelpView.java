/*
 * Empty RelativeLayout subclass with no behaviour of its own.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 說明畫面的容器。工具列的說明鈕現在以 GuideView 顯示說明圖；Controller 結束時清空本容器。
 */
public class HelpView extends RelativeLayout {

	public HelpView(Context context) {
		super(context);
	}
}
