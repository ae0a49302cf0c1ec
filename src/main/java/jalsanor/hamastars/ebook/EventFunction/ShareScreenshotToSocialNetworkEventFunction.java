package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import jalsanor.hamastars.ebook.InitialLayoutView;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the screenshot share (touch state shareScreenshotToSocialNetwork).
 * ImageSection.enableDraw puts it on the section's adjustment-point layer, over a draw view that
 * outlines rectangles in red.
 *
 * It only draws once the partial screenshot has been chosen (ScreenshotChoice.subScreen, from the
 * rectangle button of the screenshot choice layout). Dragging on the page draws the rectangle to
 * share and places the eight adjustment points around it (ImageSection.drawScreenshotSection).
 * When the finger is lifted the points appear, the rectangle becomes the section's screenshotRect
 * and the section becomes Main.controller.imageSection, which the Line and e-mail shares cut the
 * screenshot from, and the confirm layout of the partial screenshot is shown. Dragging inside a
 * finished rectangle moves it; a new drag elsewhere replaces it.
 *
 * Every touch is taken, also before the choice, so that it cannot reach the listener a previous
 * touch state left on the section.
 */
public class ShareScreenshotToSocialNetworkEventFunction extends DragRectEventFunction {
	final String DEV = "ShareScreenshotToSocialNetworkEventFunction";

	public ShareScreenshotToSocialNetworkEventFunction(Context context) {
		super(context);
	}

	@Override
	protected boolean startDrawing() {
		// Returns false until the partial screenshot is chosen, so a drag before that draws
		// nothing.
		return Main.controller.screenshotChoice == GlobalSetting.ScreenshotChoice.subScreen;
	}

	/**
	 * A new rectangle replaces the confirmed one, so its confirmation is withdrawn.
	 */
	@Override
	protected void onNewRect() {
		// Hidden when a rectangle starts, so the confirm layout never stands for a rectangle other
		// than the one drawn.
		Main.controller.subScreenshotConfirmLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onRectDrawn(Rect rect) {
		// The Line and e-mail shares cut from this copy, so later redraws of the draw view do not
		// change it.
		imageSection.screenshotRect = new Rect(rect);
		Main.controller.imageSection = imageSection;
		// Made visible before it is placed. RectAdjustmentPointEventFunction also re-places it,
		// but only while it is visible.
		Main.controller.subScreenshotConfirmLayout.setVisibility(View.VISIBLE);
		InitialLayoutView.getSelf().replaceSubScreenshotConfirmLayout();
		Main.controller.subScreenshotConfirmLayout.bringToFront();
	}

	@Override
	protected void clearRect() {
		// Here the draw view gets null, unlike the mask, and screenshotRect goes too, so an old
		// rectangle cannot be shared.
		imageSection.drawEraseSection(null);
		imageSection.screenshotRect = null;
		setAdjustmentPointVisibility(View.GONE);
	}
}
