package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the eraser (touch state erase). The finger drags a rectangle over the page;
 * ImageSection.drawEraseSection shows it on the draw view and ImageSection.prePareErase marks
 * every note it touches. When the finger is lifted, ImageSection.erase asks whether the marked
 * notes are to be erased, and also ends the erase state and releases the erase button, so each
 * rectangle is one erase.
 */
public class EraseEventFunction implements View.OnTouchListener {
	final String DEV = "EraseEventFunction";
	Context context;
	private ImageSection imageSection = null;
	private float startX, startY;
	private boolean isErasing = false;

	public EraseEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				imageSection = PageTapEventFunction.findImageSection(v);
				if (imageSection == null) {
					return false;
				}
				startX = event.getX();
				startY = event.getY();
				isErasing = true;
				// Marking at the down already covers a tap that never moves.
				markSection(getEraseRect(v, event.getX(), event.getY()));
				return true;
			case MotionEvent.ACTION_MOVE:
				if (isErasing) {
					markSection(getEraseRect(v, event.getX(), event.getY()));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (isErasing) {
					isErasing = false;
					// The lifting point may differ from the last move, so the notes are marked
					// once more before erase asks about them.
					imageSection.prePareErase(getEraseRect(v, event.getX(), event.getY()));
					imageSection.drawEraseSection(null);
					imageSection.erase();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (isErasing) {
					isErasing = false;
					imageSection.drawEraseSection(null);
					// A cancelled drag never reaches erase; the marks go to cancleDeleteAll
					// instead.
					imageSection.cancleDeleteAll();
				}
				return true;
			default:
				return true;
		}
	}

	private void markSection(Rect rect) {
		imageSection.drawEraseSection(rect);
		imageSection.prePareErase(rect);
	}

	/**
	 * The rectangle spans the start point and the finger, whichever way the finger went. It is
	 * never smaller than a touch-slop square, so a tap still erases the note under the finger.
	 */
	private Rect getEraseRect(View v, float x, float y) {
		int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
		Rect rect = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
				(int) Math.max(startX, x), (int) Math.max(startY, y));
		// With a slop of 8, a tap at (100, 100) gives (92, 92, 108, 108). The rectangle is not cut
		// to the section.
		if (rect.width() < slop * 2) {
			int centerX = rect.centerX();
			rect.left = centerX - slop;
			rect.right = centerX + slop;
		}
		if (rect.height() < slop * 2) {
			int centerY = rect.centerY();
			rect.top = centerY - slop;
			rect.bottom = centerY + slop;
		}
		return rect;
	}
}
