package jalsanor.hamastars.ebook.MotherBoardContainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.view.ScreenshotView;

/**
 * @file PageCurlMotherBoardContainer.java
 *
 * @brief The book container used when pages turn with the page curl or without an effect.
 *
 * It has a single page frame. Over the pages it holds the screenshot view and, while a page
 * turns, the controller's PageTurnEffrect: the controller hides the pages (setPageVisibility)
 * and the effect draws the turn from pictures of them.
 */
public class PageCurlMotherBoardContainer extends MotherBoardContainer {

	String DEV = "PageCurlMotherBoardContainer";

	public PageCurlMotherBoardContainer(Context context, ScreenshotView screenshotView) {
		super(context, 1);
		// A view can have only one parent, so the screenshot view is added only while it has none;
		// otherwise addView would throw.
		if (screenshotView != null && screenshotView.getParent() == null) {
			getCurrentFrame().addView(screenshotView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Hiding the pages for a turn puts the page curl over them, unless the reader placed it
	 * elsewhere.
	 */
	@Override
	public void setPageVisibility(int visibility) {
		super.setPageVisibility(visibility);
		if (visibility != View.VISIBLE && Main.controller != null && Main.controller.pageTurnEffrect != null) {
			View effect = Main.controller.pageTurnEffrect;
			// The effect is added only the first time; later turns find it already in place and
			// reuse it.
			if (effect.getParent() == null) {
				getCurrentFrame().addView(effect, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			// This raises the effect above pages added after it. If the effect sits in another
			// parent, it is left where it is.
			if (effect.getParent() == getCurrentFrame())
				effect.bringToFront();
		}
	}

	/**
	 * The pages as shown (without what lies over them), at the size of the book; null before the
	 * book has a size.
	 */
	public Bitmap getBitmap() {
		int width = getContainWidth();
		int height = getContainHeight();
		// With no size yet, this returns null instead of letting createBitmap fail on a zero or
		// negative size.
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill keeps areas that no page covers from coming out transparent.
		canvas.drawColor(Color.WHITE);
		ViewGroup frame = getCurrentFrame();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			// Only visible pages are drawn, so the screenshot view and the page curl never appear
			// in the picture.
			if (child instanceof MotherBoard && child.getVisibility() == View.VISIBLE) {
				canvas.save();
				// A child draws in its own coordinates, so the canvas is moved to the child's
				// place in the frame first.
				canvas.translate(child.getLeft(), child.getTop());
				child.draw(canvas);
				canvas.restore();
			}
		}
		return bitmap;
	}
}
