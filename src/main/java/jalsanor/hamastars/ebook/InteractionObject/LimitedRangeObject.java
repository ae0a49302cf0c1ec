package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;

/**
 * @file LimitedRangeObject.java
 *
 * @brief An area of an exercise page that is a wrong answer (LimitedRangeObjectFormatter).
 *
 * Touching it, or ending a connection or a drag on it (the page finds it with isInSide), answers
 * it, and the exam record counts it as a wrong answer. When the book names a page with
 * JumpToProcedureSliceIdentifier, a tap then turns to that page (Controller.jumpPageBySliceIdentifier,
 * which goes to the next page when no page has that identifier).
 */
public class LimitedRangeObject extends RectangleObject implements InteractionObject {

	private final String DEV = "LimitedRangeObject";

	public String FormatterType = "Wellero.AddIns.Whiteboard.LimitedRangeObjectFormatter";
	public int page = 0;
	public String procdureSliceType = "";
	public int sliceIndex = 0;

	private boolean isAnswered = false;

	public LimitedRangeObject(Context context) {
		super(context);
	}

	@Override
	public String getFormatterType() {
		return FormatterType;
	}

	@Override
	public Point getCenter() {
		return new Point((int) (layoutParams.leftMargin + layoutParams.width / 2f), (int) (layoutParams.topMargin + layoutParams.height / 2f));
	}

	/**
	 * The area is never a right answer: once answered it is a wrong one, as the exam record
	 * counts it; untouched it leaves the page's answer as it is.
	 */
	@Override
	public boolean getCorrect() {
		// For example, untouched gives true, and answered gives false for good.
		return !isAnswered;
	}

	@Override
	public boolean getAnswered() {
		return isAnswered;
	}

	/**
	 * True when the page point (x,y) lies in the area; the page then counts the area as answered.
	 */
	public boolean isInSide(float x, float y) {
		// The edges are inclusive, and the test uses the layout place only, without any
		// translation.
		boolean inSide = x >= layoutParams.leftMargin && x <= layoutParams.leftMargin + layoutParams.width
				&& y >= layoutParams.topMargin && y <= layoutParams.topMargin + layoutParams.height;
		// Any hit answers the area, so call this only where an end point should count. A miss
		// never clears an earlier hit.
		if (inSide)
			isAnswered = true;
		return inSide;
	}

	/**
	 * Taps are taken on general and interactive pages only; on drag-and-drop and exam pages the
	 * page handles the touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ("Wellero.Project.MouseDragDropProcedureSliceFormatter".equals(procdureSliceType)
				|| "Wellero.Project.ExamProcedureSliceFormatter".equals(procdureSliceType))
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
				// The area is answered even when no jump target is given.
				isAnswered = true;
				Object target = attributeDictionary.get("JumpToProcedureSliceIdentifier");
				// An empty identifier means no jump.
				if (target != null && target.toString().length() > 0) {
					Log.d(DEV, "jump to " + target);
					Main.controller.jumpPageBySliceIdentifier(target.toString());
				}
			}
			return true;
		}
		return true;
	}
}
