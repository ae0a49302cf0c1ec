/*
 * Builds a clickable button from an inner layout with a two-state background from asset bitmaps,
 * plus a single-line, centred text view on top. The outer view takes the touch, and the inner
 * layout and text view copy its pressed state. Sizes are kept in unscaled units. setSize computes
 * a two-element ratio: index 0 scales the text and index 1 scales pixels. applySize then turns the
 * unscaled width, height and margin into layout params for the inner layout. New parent sizes only
 * count after the next setSize, and the constructor runs setSize once so a ratio exists from the
 * start.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 黑字按鈕：底圖(放開/按下兩張)上置中一行黑字。
 * 底圖放在 assets 的 imageFolder 資料夾，檔名 button.png 與 buttonPressed.png，預設資料夾是 "blackButton/"。
 * 
 * 大小以未縮放的單位設定(setButtonWidth、setButtonHeight)，setSize 時乘上縮放比例。縮放比例由
 * 父 view 的未縮放大小(setParentSize)與它可以佔的像素大小(setParentBoundedSize，負數表示整個螢幕)
 * 算出，與 CheckDeviceLayout.scaledRatioOfView 相同；沒有設定父 view 大小時，以按鈕自己的大小計算。
 * 按鈕本身不設定自己的 LayoutParams，由放它的 layout 決定，大小由裡面的按鈕區決定。
 */
public class BlackTextButton extends RelativeLayout {

	/** 預設底圖資料夾 */
	private static final String defaultImageFolder = "blackButton/";
	/**
	 * The folder is joined directly to the file names, so it must end with a separator; a null
	 * constructor argument keeps the default.
	 */
	private String imageFolder = defaultImageFolder;

	/** 底圖與文字所在的按鈕區 */
	private RelativeLayout buttonLayout = null;
	/**
	 * Fills buttonLayout, so gravity centres the text over the whole background image.
	 */
	private TextView textView = null;

	/** 未縮放的按鈕寬度；可為 MATCH_PARENT */
	private int buttonWidth = 100;
	/** 未縮放的按鈕高度 */
	private int buttonHeight = 40;
	/** 未縮放的文字大小(sp) */
	private float textSize = 18;
	/** 按鈕四周的間距(未縮放) */
	private int margin = 2;

	/** 父 view 的未縮放大小，0 表示未設定 */
	private int parentWidth = 0;
	/**
	 * setSize falls back to the button's own size only when both values are zero or negative; one
	 * positive value is enough to use them.
	 */
	private int parentHeight = 0;
	/** 父 view 可佔的像素大小，負數表示整個螢幕 */
	private int parentBoundedWidth = -1;
	/**
	 * Negative values resolve to Config.ScreenWidth/ScreenHeight; if the resolved size is still
	 * zero or negative, setSize uses dpi scaling instead.
	 */
	private int parentBoundedHeight = -1;

	/** 最近一次 setSize 算出的比例：[0] 文字用，[1] 像素用 */
	private float[] scaledRatio = null;

	public BlackTextButton(Context context, String text) {
		this(context, text, defaultImageFolder);
	}

	/**
	 * @param imageFolder 底圖所在的 assets 資料夾，結尾含分隔字元，例如 "blueButton/"
	 */
	public BlackTextButton(Context context, String text, String imageFolder) {
		super(context);
		if (imageFolder != null)
			this.imageFolder = imageFolder;

		buttonLayout = new RelativeLayout(context);
		buttonLayout.setBackground(createBackground());
		// 按下的狀態由外層傳進按鈕區，讓按下的底圖出現
		buttonLayout.setDuplicateParentStateEnabled(true);
		// Added with the outer layout's default params; applySize replaces them with the scaled
		// size and margins.
		addView(buttonLayout);

		textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText(text);
		textView.setDuplicateParentStateEnabled(true);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonLayout.addView(textView, textParams);

		// Makes the outer view take presses, which the two children then pick up through
		// duplicated state.
		setClickable(true);
		// Running setSize here gives scaledRatio a value, so later setButtonWidth or
		// setButtonHeight calls resize at once instead of returning early from applySize.
		setSize();
	}

	/**
	 * 放開與按下兩張底圖；按下的圖不存在時用放開的圖。
	 */
	private Drawable createBackground() {
		Bitmap normalBitmap = LoadAssetsImage.loadBitmap(imageFolder + "button.png");
		Bitmap pressedBitmap = LoadAssetsImage.loadBitmap(imageFolder + "buttonPressed.png");
		if (pressedBitmap == null)
			pressedBitmap = normalBitmap;

		StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches, so the pressed entry must come
		// before the empty state set, which matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(null, pressedBitmap));
		drawable.addState(new int[] {}, new BitmapDrawable(null, normalBitmap));
		return drawable;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * 設定文字大小(sp)，立即套用；之後的 setSize 以它為未縮放的大小。
	 */
	public void setTextSize(float size) {
		textSize = size;
		// The size set here is not multiplied by the ratio; the scaled size only appears after the
		// next setSize.
		textView.setTextSize(size);
	}

	/**
	 * 未縮放的寬度，或 ViewGroup.LayoutParams.MATCH_PARENT 讓按鈕撐滿父 view。
	 */
	public void setButtonWidth(int width) {
		buttonWidth = width;
		// Uses the ratio from the last setSize, which may have been based on the old width when no
		// parent size is set; call setSize afterwards to recompute it.
		applySize();
	}

	/**
	 * 未縮放的高度。
	 */
	public void setButtonHeight(int height) {
		buttonHeight = height;
		applySize();
	}

	/**
	 * 父 view 的未縮放大小，用來計算縮放比例(下次 setSize 時生效)。
	 */
	public void setParentSize(int width, int height) {
		parentWidth = width;
		parentHeight = height;
	}

	/**
	 * 父 view 可佔的像素大小，負數表示整個螢幕(下次 setSize 時生效)。
	 */
	public void setParentBoundedSize(int width, int height) {
		parentBoundedWidth = width;
		parentBoundedHeight = height;
	}

	/**
	 * 重新計算縮放比例，並套用按鈕大小與文字大小。
	 */
	public void setSize() {
		float referenceWidth = parentWidth;
		float referenceHeight = parentHeight;
		// 沒有父 view 大小時，以按鈕自己的大小計算，讓按鈕放得進可佔的範圍
		if (referenceWidth <= 0 && referenceHeight <= 0) {
			// With the defaults (100 x 40, margin 2) the reference size is 104 x 44.
			referenceWidth = buttonWidth + margin * 2;
			referenceHeight = buttonHeight + margin * 2;
		}
		int boundedWidth = parentBoundedWidth < 0 ? Config.ScreenWidth : parentBoundedWidth;
		int boundedHeight = parentBoundedHeight < 0 ? Config.ScreenHeight : parentBoundedHeight;
		// The Config screen size may still be zero, so this check picks the dpi fallback in that
		// case.
		if (boundedWidth <= 0 || boundedHeight <= 0) {
			// 螢幕大小還不知道時只依 dpi 縮放
			scaledRatio = new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		} else {
			scaledRatio = CheckDeviceLayout.scaledRatioOfView(referenceWidth, referenceHeight,
					boundedWidth, boundedHeight);
		}
		// In the dpi fallback the text ratio is 1, so the sp size stays as it is.
		textView.setTextSize(textSize * scaledRatio[0]);
		applySize();
	}

	/**
	 * 以最近一次的縮放比例設定按鈕區大小。
	 */
	private void applySize() {
		if (scaledRatio == null)
			return;
		int width;
		// MATCH_PARENT is a negative constant, so it is passed through unchanged instead of being
		// scaled.
		if (buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT)
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		else
			width = (int) (buttonWidth * scaledRatio[1]);
		// Casts truncate. With a pixel ratio of 1.5, the default 100 x 40 becomes 150 x 60, and
		// margin 2 becomes 3.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (buttonHeight * scaledRatio[1]));
		int scaledMargin = (int) (margin * scaledRatio[1]);
		params.setMargins(scaledMargin, scaledMargin, scaledMargin, scaledMargin);
		buttonLayout.setLayoutParams(params);
	}

	/**
	 * 不能按時文字與底圖變淡。
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		buttonLayout.setEnabled(enabled);
		textView.setEnabled(enabled);
		// The alpha is set on the outer view, so the background and the text fade together.
		setAlpha(enabled ? 1.0f : 0.4f);
	}
}
