package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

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
public class MaskEventFunction implements View.OnTouchListener {
	final String DEV = "MaskEventFunction";
	Context context;
	private ImageSection imageSection = null;
	private float startX, startY;
	private Rect movingRect = null;
	private boolean isDrawing = false;

	public MaskEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				imageSection = findImageSection(v);
				if (imageSection == null) {
					return false;
				}
				Main.controller.imageSection = imageSection;
				startX = event.getX();
				startY = event.getY();
				isDrawing = true;
				Rect currentRect = imageSection.imageSectionDrawView.rect;
				if (currentRect != null && !currentRect.isEmpty() && isAdjustmentPointShown()
						&& currentRect.contains((int) startX, (int) startY)) {
					movingRect = new Rect(currentRect);
				} else {
					movingRect = null;
					setAdjustmentPointVisibility(View.GONE);
					// The draw view drops its fill colour whenever its rectangle is cleared (as the
					// confirm layout does), so the yellow of the mask state is set again.
					imageSection.imageSectionDrawView.setFillColor(Color.YELLOW);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (isDrawing) {
					imageSection.drawScreenshotSection(getRect(event.getX(), event.getY()));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (isDrawing) {
					isDrawing = false;
					Rect rect = getRect(event.getX(), event.getY());
					if (isLargeEnough(rect)) {
						imageSection.drawScreenshotSection(rect);
						setAdjustmentPointVisibility(View.VISIBLE);
						Main.controller.maskConfirmLayout.setVisibility(View.VISIBLE);
						Main.controller.maskConfirmLayout.bringToFront();
					} else {
						clearRect();
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (isDrawing) {
					isDrawing = false;
					clearRect();
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * A new rectangle spans the start point and the finger; a moved one keeps its size and follows
	 * the finger. Both stay inside the section.
	 */
	private Rect getRect(float x, float y) {
		int width = imageSection.getWidth();
		int height = imageSection.getHeight();
		if (movingRect != null) {
			int dx = (int) (x - startX);
			int dy = (int) (y - startY);
			dx = Math.max(-movingRect.left, Math.min(dx, width - movingRect.right));
			dy = Math.max(-movingRect.top, Math.min(dy, height - movingRect.bottom));
			Rect rect = new Rect(movingRect);
			rect.offset(dx, dy);
			return rect;
		}
		Rect rect = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
				(int) Math.max(startX, x), (int) Math.max(startY, y));
		rect.intersect(0, 0, width, height);
		return rect;
	}

	/**
	 * Smaller than one adjustment point (28 units scaled by dpi) the rectangle could not be
	 * adjusted, so it is taken as a stray tap.
	 */
	private boolean isLargeEnough(Rect rect) {
		int minSize = (int) (28 * CheckDeviceLayout.scaledRatioByDpi());
		return rect.width() >= minSize && rect.height() >= minSize;
	}

	/**
	 * The rectangle becomes empty rather than null, because addMaskObject reads its sides.
	 */
	private void clearRect() {
		imageSection.drawEraseSection(new Rect());
		setAdjustmentPointVisibility(View.GONE);
	}

	private boolean isAdjustmentPointShown() {
		return imageSection.rectAdjustmentPoints[0].getVisibility() == View.VISIBLE;
	}

	/**
	 * The eight points exist once enableDraw has set up the mask state on this section.
	 */
	private void setAdjustmentPointVisibility(int visibility) {
		for (ImageView adjustmentPoint : imageSection.rectAdjustmentPoints) {
			adjustmentPoint.setVisibility(visibility);
		}
	}

	/**
	 * The listener sits on the section's adjustment-point layer, so the section is its parent.
	 */
	private ImageSection findImageSection(View v) {
		View view = v;
		while (view != null) {
			if (view instanceof ImageSection) {
				return (ImageSection) view;
			}
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return null;
	}
}
