/*
 * Builds a vertical button from an ImageView above a single-line TextView, and keeps one image
 * file name for the released state and one for the pressed state. Setting a file name only stores
 * it. setButtonImage or forceSetButtonImage then runs loadImages, which reads the bitmaps from
 * assets and caches them with the names they came from, and showImage, which picks the bitmap for
 * isPressed. changeToPressedImage and changeToUnPressedImage set the state and redraw.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 工具列按鈕：上方圖示，下方文字(Config.ButtonWithText 為 true 時才顯示文字)。
 * 
 * 圖示檔名不含副檔名，例如 "toolbarbtn/type1/saveButton"，由 assets 載入時加上 ".png"。
 * 按鈕有「按下」與「放開」兩種狀態，各有一張圖；沒有按下的圖時，按下狀態沿用放開的圖並加深顏色。
 * 狀態只由程式改變(changeToPressedImage / changeToUnPressedImage)，點擊本身不改變狀態。
 * 
 * 按鈕被當成 HashMap 的 key(GlobalSetting.toolBarButtonId)，因此 equals/hashCode 維持物件本身。
 */
public class TextImageButton extends LinearLayout {

	private ImageView imageView = null;
	private TextView textView = null;
	private String buttonText = "";

	/** 放開時的圖檔名(不含副檔名) */
	private String unPressedImageFileName = null;
	/** 按下時的圖檔名(不含副檔名)，null 表示沿用放開的圖 */
	private String pressedImageFileName = null;

	/** 已載入的圖與它們的檔名 */
	private Bitmap unPressedBitmap = null;
	private Bitmap pressedBitmap = null;
	private String loadedUnPressedImageFileName = null;
	private String loadedPressedImageFileName = null;

	private boolean isPressed = false;

	/** 圖示大小(像素)，由 setLayout 設定 */
	private int buttonWidth = 0;
	private int buttonHeight = 0;

	/**
	 * @param textSize 文字大小(sp)
	 * @param listener 點擊事件，可為 null
	 * @param text 按鈕文字，可為 null
	 */
	public TextImageButton(Context context, float textSize, View.OnClickListener listener, String text) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setTextSize(textSize);
		textView.setTextColor(Color.WHITE);
		textView.setShadowLayer(2, 1, 1, Color.BLACK);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setText(text);
		// Text visibility is read from Config once here, so a later change to
		// Config.ButtonWithText does not affect buttons that already exist.
		textView.setVisibility(Config.ButtonWithText ? View.VISIBLE : View.GONE);

		setOnClickListener(listener);
	}

	/**
	 * 設定按鈕文字，null 視為空字串
	 */
	public void setText(String text) {
		buttonText = text == null ? "" : text;
		textView.setText(buttonText);
	}

	public String getButtonText() {
		return buttonText;
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * 放開時的圖檔名(不含副檔名)；要看到新圖需呼叫 setButtonImage 或 forceSetButtonImage
	 */
	public void setUnPressedImageFileName(String fileName) {
		unPressedImageFileName = fileName;
	}

	/**
	 * 按下時的圖檔名(不含副檔名)
	 */
	public void setPressedImageFileName(String fileName) {
		pressedImageFileName = fileName;
	}

	/**
	 * 放在 RelativeLayout 中的位置與圖示大小(像素)。
	 * @param keepImageRatio true 時圖示在 width x height 中保持原圖比例，false 時撐滿
	 */
	public void setLayout(int left, int top, int width, int height, boolean keepImageRatio) {
		buttonWidth = width;
		buttonHeight = height;

		// The button wraps its content and is placed only by margins; the fixed image width and
		// the text given that same width decide its size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = left;
		params.topMargin = top;
		setLayoutParams(params);

		imageView.setScaleType(keepImageRatio ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		// 文字與圖示同寬，過長時以 ... 結尾
		textView.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 載入目前狀態的圖(檔名沒變時用已載入的圖)並顯示
	 */
	public void setButtonImage() {
		loadImages(false);
		showImage();
	}

	/**
	 * 圖檔名改變後重新載入並顯示
	 */
	public void forceSetButtonImage() {
		loadImages(true);
		showImage();
	}

	/**
	 * 立即換掉放開時的圖並顯示(例如同步狀態改變時)
	 */
	public void changeButtonImage(String fileName) {
		setUnPressedImageFileName(fileName);
		forceSetButtonImage();
	}

	public void changeToPressedImage() {
		isPressed = true;
		setButtonImage();
	}

	public void changeToUnPressedImage() {
		isPressed = false;
		setButtonImage();
	}

	public boolean getIsPressed() {
		return isPressed;
	}

	/**
	 * 只改變狀態，不換圖
	 */
	public void setIsPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	/**
	 * 不能按時整個按鈕變淡
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1.0f : 0.4f);
	}

	/**
	 * A bitmap is reloaded when forced, when none is loaded yet, or when its file name differs
	 * from the one it was loaded from. A null file name leaves the old bitmap in place. The ".png"
	 * extension is added here, so stored names never carry it.
	 */
	private void loadImages(boolean force) {
		if (unPressedImageFileName != null
				&& (force || unPressedBitmap == null || !unPressedImageFileName.equals(loadedUnPressedImageFileName))) {
			unPressedBitmap = LoadAssetsImage.loadBitmap(unPressedImageFileName + ".png");
			loadedUnPressedImageFileName = unPressedImageFileName;
		}
		if (pressedImageFileName != null
				&& (force || pressedBitmap == null || !pressedImageFileName.equals(loadedPressedImageFileName))) {
			pressedBitmap = LoadAssetsImage.loadBitmap(pressedImageFileName + ".png");
			loadedPressedImageFileName = pressedImageFileName;
		}
	}

	private void showImage() {
		// The pressed bitmap is used only when a pressed file name is set and its bitmap loaded;
		// the filter is cleared in case the darkened look was shown before.
		if (isPressed && pressedImageFileName != null && pressedBitmap != null) {
			imageView.clearColorFilter();
			imageView.setImageBitmap(pressedBitmap);
		} else {
			// Color.argb(110, 0, 0, 0) with SRC_ATOP lays black at alpha 110 of 255, about 43
			// percent, only over the icon's opaque pixels, so its transparent parts stay
			// transparent.
			imageView.setImageBitmap(unPressedBitmap);
			// 沒有按下的圖時，按下狀態以加深的放開圖表示
			if (isPressed)
				imageView.setColorFilter(Color.argb(110, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			else
				imageView.clearColorFilter();
		}
		// Layout params are reapplied only after setLayout has given a size; before that the image
		// keeps wrap-content.
		if (buttonWidth > 0 && buttonHeight > 0)
			imageView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
		invalidate();
	}
}
