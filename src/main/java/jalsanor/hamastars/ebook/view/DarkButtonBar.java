/*
 * Horizontal bar with a translucent dark background and centred children. addButton creates a
 * BlackTextButton with the given unscaled width, sizes it, wires the listener and appends it; show
 * makes the bar visible and raises it above its siblings.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * 半透明黑底的按鈕列：一排置中的黑字按鈕(遮罩、影片編輯與截圖分享的確認列等)。
 * padding 是未縮放的內距，乘上 CheckDeviceLayout.scaledRatioByDpi()。
 */
public class DarkButtonBar extends LinearLayout {

	public DarkButtonBar(Context context, int padding) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		// Example: a padding of 8 at a ratio of 1.5 gives 12 px on every side.
		int scaledPadding = (int) (padding * CheckDeviceLayout.scaledRatioByDpi());
		setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
	}

	/**
	 * 在列尾加一個文字為 text、未縮放寬度為 width 的按鈕，按下時呼叫 listener
	 */
	public BlackTextButton addButton(String text, int width, OnClickListener listener) {
		BlackTextButton button = new BlackTextButton(getContext(), text);
		button.setButtonWidth(width);
		// setButtonWidth alone would reuse the ratio the button computed from its default width;
		// setSize recomputes the ratio with the new width.
		button.setSize();
		button.setOnClickListener(listener);
		addView(button);
		return button;
	}

	/**
	 * 顯示按鈕列，放到最上層
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}
}
