package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A floating window of the exam that the finger drags: the moves go into the margins of params,
 * the layout params the window sets on itself. A touch that moves less than touchSlop is a tap
 * (onTap).
 */
abstract class FloatingDragLayout extends RelativeLayout {

	protected RelativeLayout.LayoutParams params = null;
	protected int touchSlop = 10;

	private float touchX = 0, touchY = 0;
	private float downX = 0, downY = 0;

	FloatingDragLayout(Context context) {
		super(context);
	}

	/** A tap (not a drag) on the window; nothing by default. */
	protected void onTap() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The down point serves the tap test. The last point serves the drag steps.
			touchX = downX = event.getRawX();
			touchY = downY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The view moves with the finger, so raw screen coordinates are used.
			params.leftMargin += (int) (event.getRawX() - touchX);
			params.topMargin += (int) (event.getRawY() - touchY);
			touchX = event.getRawX();
			touchY = event.getRawY();
			requestLayout();
			break;
		case MotionEvent.ACTION_UP:
			// The slop is measured from the down point, so a drag that ends near where it began
			// also counts as a tap.
			if (Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop)
				onTap();
			break;
		}
		// Taking every event keeps the move and up events of the gesture coming to this view.
		return true;
	}
}
