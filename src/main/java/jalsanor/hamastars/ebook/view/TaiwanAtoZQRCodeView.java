/*
 * Shows a square image loaded from assets inside a centered dialog, and the view starts hidden.
 * The image side follows the shorter screen side, so after a rotation callers pass the new size to
 * setScreenSize and then call setSize. setSize resizes the image and then has the dialog recompute
 * its own size. The close button hides the view and puts the matching toolbar button back to its
 * released image.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 顯示「台灣 A to Z」的 QR Code 圖(assets 的 TaiwanAtoZ/qrcode.png)，讓使用者以手機掃描。
 * 圖為正方形，邊長是螢幕短邊的六成；轉向時以 setScreenSize 與 setSize 重新排版。關閉時隱藏。
 */
public class TaiwanAtoZQRCodeView extends FrameLayout {

	private BasicDialogView dialogView = null;
	private ImageView qrCodeImageView = null;

	private int screenWidth = 0;
	private int screenHeight = 0;

	public TaiwanAtoZQRCodeView(Context context) {
		super(context);
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;

		dialogView = BasicDialogView.addCentered(this, "QR Code");

		qrCodeImageView = new ImageView(context);
		qrCodeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		qrCodeImageView.setImageDrawable(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("TaiwanAtoZ/qrcode.png")));
		dialogView.getContent().addView(qrCodeImageView);

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
				// The toolbar button may not exist, so it is reset only when present.
				if (Main.controller.buttonController.taiwanAtoZQRCodeButton != null)
					Main.controller.buttonController.taiwanAtoZQRCodeButton.changeToUnPressedImage();
			}
		});

		setSize();
		setVisibility(View.GONE);
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void setSize() {
		// Sixty percent of the shorter side, e.g. 1080x1920 gives 648 pixels; a zero screen size
		// falls back to 300 scaled by the dpi ratio.
		int side = (int) (Math.min(screenWidth, screenHeight) * 0.6f);
		if (side <= 0)
			side = (int) (300 * CheckDeviceLayout.scaledRatioByDpi());
		qrCodeImageView.setLayoutParams(new FrameLayout.LayoutParams(side, side));
		dialogView.calculateNonScaledSize();
		dialogView.setSize();
	}
}
