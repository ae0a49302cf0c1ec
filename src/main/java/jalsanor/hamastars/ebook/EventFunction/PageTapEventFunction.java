package jalsanor.hamastars.ebook.EventFunction;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Tap detection shared by the touch listeners that place something where the page is tapped. A
 * touch that starts inside an ImageSection is taken; when the finger is lifted within the touch
 * slop of where it went down, onTap gets the section and the point. A second finger or a cancel
 * drops the tap. Every event after a taken ACTION_DOWN is consumed.
 */
public abstract class PageTapEventFunction implements View.OnTouchListener {
	private float downX, downY;
	private boolean isPressed = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (findImageSection(v) == null) {
					// Touches outside any ImageSection are refused, so the view's own onTouchEvent
					// gets them.
					return false;
				}
				downX = event.getX();
				downY = event.getY();
				isPressed = true;
				return true;
			case MotionEvent.ACTION_UP:
				// Only a tap counts; a finger that wandered off is taken as a change of mind.
				if (isPressed && isTap(v, event)) {
					onTap(findImageSection(v), (int) event.getX(), (int) event.getY());
				}
				// Cleared in every case, so a later ACTION_UP without a taken ACTION_DOWN cannot
				// fire onTap.
				isPressed = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				// A second finger makes the gesture something other than a tap, yet the rest of it
				// is still consumed.
				isPressed = false;
				return true;
			default:
				return true;
		}
	}

	/** What a tap at (x, y) of the section does. */
	protected abstract void onTap(ImageSection section, int x, int y);

	private boolean isTap(View v, MotionEvent event) {
		int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
		// Square test: with a slop of 16, a move of 16 px on both axes still counts as a tap.
		return Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
	}

	/** The touched view itself or the nearest parent that is an ImageSection, or null. */
	static ImageSection findImageSection(View v) {
		View view = v;
		while (view != null) {
			if (view instanceof ImageSection) {
				return (ImageSection) view;
			}
			// The walk stops at the root, whose parent is a ViewParent but not a View.
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return null;
	}
}
