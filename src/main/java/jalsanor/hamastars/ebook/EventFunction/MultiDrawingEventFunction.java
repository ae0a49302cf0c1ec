package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawingBoard;

/**
 * Touch listener of the multi-drawing board (Controller.initialMultiDrawingBoard). The board
 * draws the pen strokes itself; this listener adds the eraser to it. While the erase state is on,
 * the finger removes every stroke it touches from the board's note collection, the strokes that
 * Controller.closeMultiDrawingBoard keeps as the page's FrameDrawingData. In any other state the
 * touch is left to the board, which draws with the current pen.
 */
public class MultiDrawingEventFunction implements View.OnTouchListener {
	final String DEV = "MultiDrawingEventFunction";
	Context context;
	private boolean isErasing = false;

	public MultiDrawingEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The listener must sit on a MultiDrawingBoard, or the cast throws ClassCastException.
		MultiDrawingBoard board = (MultiDrawingBoard) v;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The choice is made once per gesture, so a state change halfway through does not
				// split one gesture between eraser and pen.
				isErasing = Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.erase;
				if (!isErasing) {
					// Returning false hands the event to the board's own onTouchEvent, which draws
					// the stroke.
					return false;
				}
				eraseAt(board, event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!isErasing) {
					return false;
				}
				// Historical samples are erased too, so a fast swipe does not pass over strokes
				// between two events.
				for (int i = 0; i < event.getHistorySize(); i++) {
					eraseAt(board, event.getHistoricalX(i), event.getHistoricalY(i));
				}
				eraseAt(board, event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean wasErasing = isErasing;
				isErasing = false;
				// Up and cancel end the gesture. The result reports whether the eraser had it.
				return wasErasing;
			default:
				// Other actions, such as a second finger, stay with the board unless erasing.
				return isErasing;
		}
	}

	/**
	 * Removes every stroke ("points", a List of PointF in board coordinates) with a point within a
	 * touch slop of the finger.
	 */
	@SuppressWarnings("unchecked")
	private void eraseAt(MultiDrawingBoard board, float x, float y) {
		// The slop is the hit distance on each axis, a square rather than a circle. With a slop of
		// 24, a point 20 px right and 20 px down is hit.
		float radius = ViewConfiguration.get(board.getContext()).getScaledTouchSlop();
		List<HashMap<String, Object>> noteCollection = board.getNoteCollection();
		boolean isRemoved = false;
		// Walks backwards so that remove(i) cannot shift strokes not yet checked.
		for (int i = noteCollection.size() - 1; i >= 0; i--) {
			List<PointF> strokePoints = (List<PointF>) noteCollection.get(i).get("points");
			if (strokePoints == null) {
				continue;
			}
			for (PointF point : strokePoints) {
				if (Math.abs(point.x - x) <= radius && Math.abs(point.y - y) <= radius) {
					noteCollection.remove(i);
					isRemoved = true;
					// One hit is enough, since the stroke is already gone.
					break;
				}
			}
		}
		if (isRemoved) {
			// Redrawn only when a stroke went, sparing a redraw on every move.
			board.invalidate();
		}
	}
}
