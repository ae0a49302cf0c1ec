/*
 * Builds a titled dialog on top of AnnotationBasicDialogView. The frame's delete button becomes
 * the close button, the minimize button is dropped, and a one-line title is placed first in the
 * title bar. Both sizing methods first let the frame lay itself out and then size the title with
 * the same scale.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * 基本對話框：AnnotationBasicDialogView 的外框(上方一列、中間一列(標題列與可捲動的內容)、下方一列)，
 * 標題列左邊是標題，右邊是關閉鈕(closeButton，即外框的 deleteButton)，沒有縮小鈕；
 * 標題列本身可由 getMiddleBarLayout 放入其他按鈕。
 * 尺寸由 setSize 或 setSizeWithoutScale 設定：左右邊框各 14、上下邊框各 15、標題列 45(皆乘上縮放比例)。
 * 對話框預設吃掉落在它身上的觸控，讓底下的書頁不會被點到；不需要時以 setOnTouchListener(null) 取消。
 */
public class BasicDialogView extends AnnotationBasicDialogView {
	private TextView titleTextView = null;
	/** 關閉鈕，由使用的 view 設定 OnClickListener */
	public RelativeLayout closeButton = null;

	/** 標題文字大小(縮放前的單位) */
	private final float titleTextSize = 22;

	public BasicDialogView(Context context) {
		super(context);
		closeButton = deleteButton;
		// Only the close button stays on the right of the title bar; getMiddleBarLayout is the
		// parent of deleteButton, so minButton is assumed to share that parent.
		getMiddleBarLayout().removeView(minButton);

		titleTextView = new TextView(context);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setSingleLine(true);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// 標題在關閉鈕之前，後來放入標題列的按鈕排在最後
		getMiddleBarLayout().addView(titleTextView, 0);
		// This is called again once the title exists, because the frame's own earlier layout
		// skipped the title.
		setSize();

		// 對話框預設攔下觸控，避免點到底下的書頁
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * 建立置中的對話框並放入 panel(填滿 panel)
	 */
	public static BasicDialogView addCentered(FrameLayout panel, String title) {
		BasicDialogView dialogView = new BasicDialogView(panel.getContext());
		dialogView.setTitle(title);
		dialogView.setDialogGravity(Gravity.CENTER);
		panel.addView(dialogView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return dialogView;
	}

	/**
	 * 設定標題文字
	 */
	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * 設定對話框在整個 view 中的位置(例如 Gravity.CENTER)，並重新排版
	 */
	@Override
	public void setDialogGravity(int gravity) {
		super.setDialogGravity(gravity);
		// The first child is laid out again so the new gravity takes effect at once.
		getChildAt(0).requestLayout();
	}

	/**
	 * 標題列，可放入其他按鈕(關閉鈕靠右)
	 */
	public RelativeLayout getMiddleBarLayout() {
		return (RelativeLayout) deleteButton.getParent();
	}

	/**
	 * 依最近一次設定的內容大小排版，外框以 dpi 比例縮放，不重新量內容。
	 */
	@Override
	public void setSizeWithoutScale() {
		super.setSizeWithoutScale();
		layoutTitle(CheckDeviceLayout.scaledRatioByDpi());
	}

	/**
	 * 依對話框未縮放大小與螢幕大小的比例排版；先量內容，外框各列配合內容的寬高。
	 */
	@Override
	public void setSize() {
		super.setSize();
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The title scale is the second value that scaledRatioOfView returns for the dialog's
		// unscaled size against the display size.
		layoutTitle(CheckDeviceLayout.scaledRatioOfView(getDialogWidth(), getDialogHeight(), display.getWidth(), display.getHeight())[1]);
	}

	/**
	 * 標題佔關閉鈕左邊的空間，字級以 ratio 縮放。外框的建構子排版時標題還沒建立，就先略過。
	 */
	private void layoutTitle(float ratio) {
		if (titleTextView == null) {
			return;
		}
		// The width is the content width less 42 and 6, both scaled, and it is never below zero.
		// For example, ratio 1.5 and content 600 give 600 − 63 − 9 = 528 px wide and 67 px high.
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				Math.max(0, getContentWidth() - (int) (42 * ratio) - (int) (6 * ratio)), (int) (45 * ratio));
		titleLayoutParams.leftMargin = (int) (6 * ratio);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleTextView.setLayoutParams(titleLayoutParams);
		// The size is in pixels, so the user's font scale does not change it. For example, 22 ×
		// 1.5 gives 33 px.
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * ratio);
	}
}
