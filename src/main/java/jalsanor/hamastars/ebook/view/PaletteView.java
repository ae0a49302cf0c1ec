/*
 * Full-screen overlay holding a centered dialog for picking pen color and width. Picks are held in
 * selectedColor and selectedSize; each swatch click or seek bar change updates them and calls
 * refresh, which redraws swatch outlines, the size label and the PenPreview line. Each time the
 * overlay becomes visible, loadCurrentPen copies the controller's pen back in, so picks closed
 * without OK are dropped, and setSize rescales all parts from the screen size.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 調色盤：選畫筆的顏色與粗細。按「確定」後寫入 Controller.drawPaint(color、fontSize)，
 * 並把畫筆顏色設為自訂(DrawColor.userDefined)，之後畫線就用這組設定。
 * 蓋滿整個畫面，對話框置中；關閉或確定後隱藏。
 */
public class PaletteView extends FrameLayout {

	/** 可選的顏色 */
	private static final int[] paletteColors = new int[] {
			Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			Color.RED, Color.parseColor("#FF8C00"), Color.YELLOW, Color.parseColor("#8B4513"),
			Color.GREEN, Color.parseColor("#008000"), Color.CYAN, Color.BLUE,
			Color.parseColor("#000080"), Color.parseColor("#800080"), Color.MAGENTA, Color.parseColor("#FF69B4") };
	/**
	 * Swatches per row; with 16 colors this gives two rows.
	 */
	private static final int columnNum = 8;
	/** 粗細範圍(未縮放的像素) */
	private static final int minPenSize = 1;
	private static final int maxPenSize = 40;

	private BasicDialogView dialogView = null;
	private LinearLayout contentLayout = null;
	private LinearLayout[] colorRows = null;
	private View[] colorViews = null;
	private TextView sizeTextView = null;
	private SeekBar sizeSeekBar = null;
	private PenPreview penPreview = null;
	private BlackTextButton okButton = null;

	/**
	 * Default picks, replaced by loadCurrentPen once a controller exists.
	 */
	private int selectedColor = Color.RED;
	private int selectedSize = 4;

	/**
	 * Base sizes before scaling; setSize multiplies them by the computed ratio.
	 */
	private int swatchSize = 40;
	private int previewWidth = 320;
	private int previewHeight = 50;
	private float textSize = 18;

	public PaletteView(Context context) {
		super(context);

		dialogView = BasicDialogView.addCentered(this, Utility.getString("palette", "調色盤"));

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		dialogView.getContent().addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// 顏色
		int rowNum = (paletteColors.length + columnNum - 1) / columnNum;
		// rowNum is a ceiling division: (16 + 8 - 1) / 8 = 2 rows.
		colorRows = new LinearLayout[rowNum];
		colorViews = new View[paletteColors.length];
		for (int row = 0; row < rowNum; row++) {
			colorRows[row] = new LinearLayout(context);
			colorRows[row].setOrientation(LinearLayout.HORIZONTAL);
			contentLayout.addView(colorRows[row]);
		}
		for (int i = 0; i < paletteColors.length; i++) {
			final int color = paletteColors[i];
			colorViews[i] = new View(context);
			colorViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedColor = color;
					refresh();
				}
			});
			// Index 9 goes to row 9 / 8 = 1, the second row.
			colorRows[i / columnNum].addView(colorViews[i]);
		}

		// 粗細
		sizeTextView = new TextView(context);
		sizeTextView.setTextColor(Color.BLACK);
		contentLayout.addView(sizeTextView);

		sizeSeekBar = new SeekBar(context);
		// Progress 0..39 maps to widths 1..40 by adding minPenSize.
		sizeSeekBar.setMax(maxPenSize - minPenSize);
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				selectedSize = progress + minPenSize;
				refresh();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		contentLayout.addView(sizeSeekBar);

		penPreview = new PenPreview(context);
		contentLayout.addView(penPreview);

		okButton = new BlackTextButton(context, Utility.getString("okMsg", "確定"));
		okButton.setButtonWidth(100);
		contentLayout.addView(okButton);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyPen();
				hide();
			}
		});
		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		loadCurrentPen();
		setSize();
	}

	/**
	 * 以目前的畫筆設定為起始值(還沒選過時用預設的調色盤畫筆)
	 */
	private void loadCurrentPen() {
		if (Main.controller == null)
			return;
		// A fontSize of -1 is treated as no pen chosen yet, so the default palette pen is set
		// first.
		if (Main.controller.drawPaint.fontSize == -1)
			Main.controller.drawPaint.setDefaultPalettePen();
		selectedColor = Main.controller.drawPaint.color;
		// Clamped into 1..40 so the seek bar can show it; e.g. a fontSize of 60 becomes 40 and
		// progress 39.
		selectedSize = Math.max(minPenSize, Math.min(maxPenSize, Main.controller.drawPaint.fontSize));
		// If the progress changes, the listener sets selectedSize again from it and refreshes; the
		// refresh below covers the case where it does not.
		sizeSeekBar.setProgress(selectedSize - minPenSize);
		refresh();
	}

	/**
	 * 寫入畫筆設定，之後畫線使用自訂的顏色與粗細
	 */
	private void applyPen() {
		Main.controller.drawPaint.color = selectedColor;
		Main.controller.drawPaint.fontSize = selectedSize;
		Main.controller.drawColor = GlobalSetting.DrawColor.userDefined;
	}

	private void hide() {
		setVisibility(View.GONE);
		// Guarded because the palette button may be absent; when present it is shown as released
		// again.
		if (Main.controller.buttonController.paletteButton != null)
			Main.controller.buttonController.paletteButton.changeToUnPressedImage();
	}

	@Override
	public void setVisibility(int visibility) {
		// Read before super changes it, so only a change from not visible to visible reloads the
		// pen; repeated VISIBLE calls keep current picks.
		boolean isShowing = visibility == View.VISIBLE && getVisibility() != View.VISIBLE;
		super.setVisibility(visibility);
		// 再次打開時從目前的畫筆設定開始
		if (isShowing)
			loadCurrentPen();
	}

	/**
	 * 依選擇更新色塊外框、粗細文字與預覽
	 */
	private void refresh() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		for (int i = 0; i < colorViews.length; i++) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(paletteColors[i]);
			// Selection is by exact color value, so a pen color not in the palette leaves every
			// swatch with the thin gray border.
			boolean isSelected = paletteColors[i] == selectedColor;
			// Selected swatch: 4-unit orange border; others: 1-unit gray, both scaled by dpi.
			drawable.setStroke((int) ((isSelected ? 4 : 1) * ratio), isSelected ? Color.parseColor("#FF8C00") : Color.GRAY);
			colorViews[i].setBackground(drawable);
		}
		sizeTextView.setText(Utility.getString("penSize", "粗細") + " " + selectedSize);
		penPreview.invalidate();
	}

	/**
	 * 依螢幕大小重新排版(轉向時呼叫)
	 */
	public void setSize() {
		float[] scaledRatio;
		// scaledRatio[0] scales text size and scaledRatio[1] scales sizes and margins; with an
		// unknown screen size text stays unscaled.
		if (Config.ScreenWidth <= 0 || Config.ScreenHeight <= 0)
			// 螢幕大小還不知道時只依 dpi 縮放
			scaledRatio = new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		else
			scaledRatio = CheckDeviceLayout.scaledRatioOfView(
					swatchSize * columnNum + 40, swatchSize * colorRows.length + previewHeight + 200, Config.ScreenWidth, Config.ScreenHeight);
		// The fitted content is estimated at 360 x 330 base units: 8 * 40 + 40 wide, 2 * 40 + 50 +
		// 200 high.
		int margin = (int) (4 * scaledRatio[1]);

		for (int i = 0; i < colorViews.length; i++) {
			// Swatches are square, both sides swatchSize times the ratio.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (swatchSize * scaledRatio[1]), (int) (swatchSize * scaledRatio[1]));
			params.setMargins(margin, margin, margin, margin);
			colorViews[i].setLayoutParams(params);
		}

		sizeTextView.setTextSize(textSize * scaledRatio[0]);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.topMargin = margin * 2;
		sizeTextView.setLayoutParams(textParams);

		sizeSeekBar.setLayoutParams(new LinearLayout.LayoutParams((int) (previewWidth * scaledRatio[1]), LayoutParams.WRAP_CONTENT));
		penPreview.setLayoutParams(new LinearLayout.LayoutParams((int) (previewWidth * scaledRatio[1]), (int) (previewHeight * scaledRatio[1])));

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = margin * 2;
		okButton.setLayoutParams(buttonParams);
		okButton.setSize();

		// Dialog sizing runs after all content sizes are set.
		dialogView.calculateNonScaledSize();
		dialogView.setSize();
		// Redraws swatch borders, whose stroke widths use the dpi ratio only.
		refresh();
	}

	/**
	 * 以選擇的顏色與粗細畫一條線
	 */
	private class PenPreview extends View {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public PenPreview(Context context) {
			super(context);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setColor(selectedColor);
			// Width is the raw selectedSize in pixels, not scaled like the swatches.
			paint.setStrokeWidth(selectedSize);
			float y = getHeight() / 2f;
			// Both ends are inset by half the view height so a round cap up to the view height
			// wide stays inside the view.
			canvas.drawLine(getHeight() / 2f, y, getWidth() - getHeight() / 2f, y, paint);
		}
	}
}
