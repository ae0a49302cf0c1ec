package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * 書櫃翻頁
 *
 * Touch listener of a bookcase page (the scroll view of one case in the bookcase's flipper): a
 * horizontal fling to the left shows the next case, to the right the previous one. Vertical
 * movement is left to the scroll view.
 */
public class FlingBookCaseEventFunction implements View.OnTouchListener {
	final String DEV = "FlingBookCaseEventFunction";

	private Context context;
	private GestureDetector gestureDetector;
	/** shortest horizontal way of a fling, in pixels */
	private final float minFlingDistance;
	/** slowest fling, in pixels per second */
	private final float minFlingVelocity;

	public FlingBookCaseEventFunction(Context context) {
		this.context = context;
		// With a ratio of 2 a fling must cover 160 pixels at no less than 400 pixels per second.
		minFlingDistance = 80 * CheckDeviceLayout.scaledRatioByDpi();
		minFlingVelocity = 200 * CheckDeviceLayout.scaledRatioByDpi();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The first event can be null when the detector did not see the down.
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The sideways way must exceed the upward one, so a quick vertical flick never
				// changes the case.
				if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minFlingDistance || Math.abs(velocityX) < minFlingVelocity)
					return false;
				// A fling flips cases only when the context is the bookcase; anywhere else it is
				// ignored.
				if (!(FlingBookCaseEventFunction.this.context instanceof FliperBookCase))
					return false;
				FliperBookCase bookcase = (FliperBookCase) FlingBookCaseEventFunction.this.context;
				if (dx < 0)
					bookcase.FlingNext();
				else
					bookcase.FlingPrev();
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// the scroll view keeps scrolling; the detector only watches for a sideways fling
		gestureDetector.onTouchEvent(event);
		return false;
	}
}
