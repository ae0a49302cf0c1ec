package jalsanor.hamastars.ebook.EventFunction;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import jalsanor.hamastars.ebook.InitialLayoutView;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the eight adjustment points that ImageSection places around the rectangle of
 * its draw view: the screenshot to share, the mask, and the frame of a video added while a book is
 * edited. One listener serves every point; ImageSection.indexOfRectAdjustmentPoints gives the
 * index of the touched one (0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left,
 * 6 bottom, 7 bottom-right), which says which sides of the rectangle follow the finger.
 *
 * Each move redraws the rectangle and the points through ImageSection.drawScreenshotSection. For
 * the screenshot the rectangle also becomes the section's screenshotRect. For the video frame
 * (any state other than the share and mask states) it becomes screenshotRect and the video set by
 * setVideoObject is laid out over it.
 */
public class RectAdjustmentPointEventFunction implements View.OnTouchListener {
	final String DEV = "RectAdjustmentPointEventFunction";
	private VideoObjectV3 videoObject = null;
	private ImageSection imageSection = null;
	private Rect originalRect = null;
	/**
	 * Stays -1 until a point is taken at ACTION_DOWN; no side moves for -1.
	 */
	private int adjustmentPointIndex = -1;
	private float downRawX, downRawY;

	public RectAdjustmentPointEventFunction() {
	}

	/**
	 * The video whose frame the points adjust when no share or mask rectangle is being drawn.
	 */
	public void setVideoObject(VideoObjectV3 videoObject) {
		this.videoObject = videoObject;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// One listener serves all eight point views, so the section is looked up from the
				// touched view each time.
				imageSection = PageTapEventFunction.findImageSection(v);
				// The touch is refused unless the view is one of the section's points and a
				// rectangle is drawn. The gesture then does not reach this listener.
				if (imageSection == null || imageSection.indexOfRectAdjustmentPoints == null
						|| !imageSection.indexOfRectAdjustmentPoints.containsKey(v)
						|| imageSection.imageSectionDrawView == null
						|| imageSection.imageSectionDrawView.rect == null) {
					return false;
				}
				adjustmentPointIndex = imageSection.indexOfRectAdjustmentPoints.get(v);
				// This copy is kept because every move is measured from the rectangle at
				// touch-down, not from the previous move. Rounding therefore does not build up.
				originalRect = new Rect(imageSection.imageSectionDrawView.rect);
				// Raw coordinates, because the point itself moves under the finger.
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (originalRect != null) {
					// Uses the travel since ACTION_DOWN: raw x going from 300 to 340 moves the
					// side 40 px.
					applyRect(getAdjustedRect((int) (event.getRawX() - downRawX), (int) (event.getRawY() - downRawY)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (originalRect != null) {
					applyRect(getAdjustedRect((int) (event.getRawX() - downRawX), (int) (event.getRawY() - downRawY)));
					// Cleared so that moves without a new ACTION_DOWN change nothing.
					originalRect = null;
					// The confirm layout of the partial screenshot is placed by the rectangle.
					if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork
							&& Main.controller.subScreenshotConfirmLayout.getVisibility() == View.VISIBLE) {
						InitialLayoutView.getSelf().replaceSubScreenshotConfirmLayout();
					}
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * Moves the sides that belong to the touched point by the finger's travel. The rectangle stays
	 * inside the section and never gets smaller than one point, the opposite side staying put.
	 */
	private Rect getAdjustedRect(int dx, int dy) {
		// Sets the smallest side allowed, 28 scaled by the device ratio; for example, 56 px at a
		// ratio of 2.
		int minSize = (int) (28 * CheckDeviceLayout.scaledRatioByDpi());
		int width = imageSection.getWidth();
		int height = imageSection.getHeight();
		Rect rect = new Rect(originalRect);
		// Points 0, 3 and 5 move the left side. For example, with right 300 and minSize 56, a left
		// of 280 is held at 244. The clamp to 0 comes last, so at the border it wins over minSize.
		if (adjustmentPointIndex == 0 || adjustmentPointIndex == 3 || adjustmentPointIndex == 5) {
			rect.left = Math.max(0, Math.min(originalRect.left + dx, originalRect.right - minSize));
		}
		// Points 2, 4 and 7 move the right side, held minSize past the left and no further than
		// the section's width.
		if (adjustmentPointIndex == 2 || adjustmentPointIndex == 4 || adjustmentPointIndex == 7) {
			rect.right = Math.min(width, Math.max(originalRect.right + dx, originalRect.left + minSize));
		}
		// Points 0, 1 and 2 move the top, clamped the same way as the left side.
		if (adjustmentPointIndex == 0 || adjustmentPointIndex == 1 || adjustmentPointIndex == 2) {
			rect.top = Math.max(0, Math.min(originalRect.top + dy, originalRect.bottom - minSize));
		}
		// Points 5, 6 and 7 move the bottom, clamped the same way as the right side.
		if (adjustmentPointIndex == 5 || adjustmentPointIndex == 6 || adjustmentPointIndex == 7) {
			rect.bottom = Math.min(height, Math.max(originalRect.bottom + dy, originalRect.top + minSize));
		}
		return rect;
	}

	private void applyRect(Rect rect) {
		// The draw view and all eight points follow on every move.
		imageSection.drawScreenshotSection(rect);
		GlobalSetting.CurrentTouchState state = Main.controller.currentTouchState;
		if (state == GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork) {
			// screenshotRect gets a Rect of its own, apart from the one handed to the draw view.
			imageSection.screenshotRect = new Rect(rect);
		} else if (state != GlobalSetting.CurrentTouchState.mask && videoObject != null) {
			imageSection.screenshotRect = new Rect(rect);
			videoObject.setLayout(rect.left, rect.top, rect.width(), rect.height());
		}
	}
}
