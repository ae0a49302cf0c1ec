package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jalsanor.hamastars.ebook.InitialLayoutView;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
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
public class ShareScreenshotToSocialNetworkEventFunction implements View.OnTouchListener {
	final String DEV = "ShareScreenshotToSocialNetworkEventFunction";
	Context context;
	private ImageSection imageSection = null;
	private float startX, startY;
	private Rect movingRect = null;
	private boolean isDrawing = false;

	public ShareScreenshotToSocialNetworkEventFunction(Context context) {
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
				isDrawing = Main.controller.screenshotChoice == GlobalSetting.ScreenshotChoice.subScreen;
				if (!isDrawing) {
					return true;
				}
				startX = event.getX();
				startY = event.getY();
				Rect currentRect = imageSection.imageSectionDrawView.rect;
				if (currentRect != null && !currentRect.isEmpty() && isAdjustmentPointShown()
						&& currentRect.contains((int) startX, (int) startY)) {
					movingRect = new Rect(currentRect);
				} else {
					// A new rectangle replaces the confirmed one, so its confirmation is withdrawn.
					movingRect = null;
					setAdjustmentPointVisibility(View.GONE);
					Main.controller.subScreenshotConfirmLayout.setVisibility(View.GONE);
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
						imageSection.screenshotRect = new Rect(rect);
						Main.controller.imageSection = imageSection;
						setAdjustmentPointVisibility(View.VISIBLE);
						Main.controller.subScreenshotConfirmLayout.setVisibility(View.VISIBLE);
						InitialLayoutView.getSelf().replaceSubScreenshotConfirmLayout();
						Main.controller.subScreenshotConfirmLayout.bringToFront();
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

	private void clearRect() {
		imageSection.drawEraseSection(null);
		imageSection.screenshotRect = null;
		setAdjustmentPointVisibility(View.GONE);
	}

	private boolean isAdjustmentPointShown() {
		return imageSection.rectAdjustmentPoints[0].getVisibility() == View.VISIBLE;
	}

	/**
	 * The eight points exist once enableDraw has set up the share state on this section.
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
