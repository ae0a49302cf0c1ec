package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import jalsanor.hamastars.ebook.Main;

/**
 * Touch listener of the mask tool (touch state mask). ImageSection.enableDraw puts it on the
 * section's adjustment-point layer, over a draw view that fills rectangles in yellow.
 *
 * Dragging on the page draws the mask rectangle (ImageSection.drawScreenshotSection, which also
 * places the eight adjustment points around it). When the finger is lifted the points appear, so
 * RectAdjustmentPointEventFunction can resize the rectangle, and the mask confirm layout is shown;
 * its confirmation adds the MaskObject through ImageSection.addMaskObject, which reads the
 * rectangle from Main.controller.imageSection, so the touched section is made that section here.
 * Dragging inside a finished rectangle moves it; a new drag elsewhere replaces it.
 */
public class MaskEventFunction extends DragRectEventFunction {
	final String DEV = "MaskEventFunction";

	public MaskEventFunction(Context context) {
		super(context);
	}

	/**
	 * Always returns true, so every drag draws; the share tool instead waits for its screenshot
	 * choice.
	 */
	@Override
	protected boolean startDrawing() {
		Main.controller.imageSection = imageSection;
		return true;
	}

	/**
	 * The draw view drops its fill colour whenever its rectangle is cleared (as the confirm layout
	 * does), so the yellow of the mask state is set again.
	 */
	@Override
	protected void onNewRect() {
		imageSection.imageSectionDrawView.setFillColor(Color.YELLOW);
	}

	/**
	 * The rect argument is not kept here, because the confirmation takes the rectangle from the
	 * section. bringToFront raises the layout above its siblings.
	 */
	@Override
	protected void onRectDrawn(Rect rect) {
		Main.controller.maskConfirmLayout.setVisibility(View.VISIBLE);
		Main.controller.maskConfirmLayout.bringToFront();
	}

	/**
	 * The rectangle becomes empty rather than null, because addMaskObject reads its sides.
	 */
	@Override
	protected void clearRect() {
		imageSection.drawEraseSection(new Rect());
		// The points go with the rectangle, so none is left to drag an empty one.
		setAdjustmentPointVisibility(View.GONE);
	}
}
