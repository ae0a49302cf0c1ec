package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * Touch listener that draws a rectangle on a section by dragging (the mask tool and the partial
 * screenshot share). ImageSection.enableDraw puts it on the section's adjustment-point layer.
 * Dragging on the page draws the rectangle and places the eight adjustment points around it
 * (ImageSection.drawScreenshotSection); when the finger is lifted the points appear, so
 * RectAdjustmentPointEventFunction can resize the rectangle, and the subclass takes the
 * rectangle (onRectDrawn). Dragging inside a finished rectangle moves it; a new drag elsewhere
 * replaces it. A rectangle too small to adjust, or a cancelled drag, is cleared (clearRect).
 */
public abstract class DragRectEventFunction implements View.OnTouchListener {
	Context context;
	protected ImageSection imageSection = null;
	private float startX, startY;
	private Rect movingRect = null;
	private boolean isDrawing = false;

	public DragRectEventFunction(Context context) {
		this.context = context;
	}

	/**
	 * A finger is down on imageSection: whether it draws.
	 */
	protected abstract boolean startDrawing();

	/**
	 * A new rectangle is begun (the adjustment points are already hidden).
	 */
	protected abstract void onNewRect();

	/**
	 * The finger is lifted with a rectangle large enough (already drawn, points shown).
	 */
	protected abstract void onRectDrawn(Rect rect);

	/**
	 * Takes the rectangle away and hides the adjustment points.
	 */
	protected abstract void clearRect();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false here means the view gets no more events of this gesture, so the
				// later cases never run with imageSection null.
				imageSection = PageTapEventFunction.findImageSection(v);
				if (imageSection == null) {
					return false;
				}
				// When the subclass declines, the gesture is still consumed but nothing is drawn,
				// since isDrawing stays false for move, up and cancel.
				isDrawing = startDrawing();
				if (!isDrawing) {
					return true;
				}
				startX = event.getX();
				startY = event.getY();
				Rect currentRect = imageSection.imageSectionDrawView.rect;
				// A move only starts while the points are shown and the finger lands inside the
				// finished rectangle; any other touch begins a new one.
				if (currentRect != null && !currentRect.isEmpty() && isAdjustmentPointShown()
						&& currentRect.contains((int) startX, (int) startY)) {
					// The copy is the fixed start, so each move offsets it by the whole way from
					// the down point and the steps do not add up.
					movingRect = new Rect(currentRect);
				} else {
					movingRect = null;
					// The points are hidden before onNewRect, as that hook expects.
					setAdjustmentPointVisibility(View.GONE);
					onNewRect();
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
						onRectDrawn(rect);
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
			// The offset is clamped so the rectangle stops at the edges and keeps its size; e.g.
			// left 10, right 110, width 300 allows dx from -10 to 190.
			dx = Math.max(-movingRect.left, Math.min(dx, width - movingRect.right));
			dy = Math.max(-movingRect.top, Math.min(dy, height - movingRect.bottom));
			Rect rect = new Rect(movingRect);
			rect.offset(dx, dy);
			return rect;
		}
		Rect rect = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
				(int) Math.max(startX, x), (int) Math.max(startY, y));
		// A drag past an edge is cut back to the section; with no overlap Rect.intersect leaves
		// the rectangle unchanged.
		rect.intersect(0, 0, width, height);
		return rect;
	}

	/**
	 * Smaller than one adjustment point (28 units scaled by dpi) the rectangle could not be
	 * adjusted, so it is taken as a stray tap.
	 */
	private boolean isLargeEnough(Rect rect) {
		// For example, a ratio of 1.5 gives 42 pixels, and both width and height must reach it, so
		// a thin strip is cleared too.
		int minSize = (int) (28 * CheckDeviceLayout.scaledRatioByDpi());
		return rect.width() >= minSize && rect.height() >= minSize;
	}

	private boolean isAdjustmentPointShown() {
		// The first point stands for all eight, as setAdjustmentPointVisibility always sets them
		// together.
		return imageSection.rectAdjustmentPoints[0].getVisibility() == View.VISIBLE;
	}

	/**
	 * The eight points exist once enableDraw has set up the touch state on this section.
	 */
	protected void setAdjustmentPointVisibility(int visibility) {
		for (ImageView adjustmentPoint : imageSection.rectAdjustmentPoints) {
			adjustmentPoint.setVisibility(visibility);
		}
	}
}
