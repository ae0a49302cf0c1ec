package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;

/**
 * @file JumpRectangleObject.java
 *
 * @brief A page link of an interaction list (JumpRectangleObjectFormatter): a tap inside the
 * rectangle turns to page JumpToProcedureSliceIndex (0-based) and records the object's Name as
 * the page's key name, like a book hyperlink. A jump has no wrong answer; the object counts as
 * answered once it was tapped.
 */
public class JumpRectangleObject extends RectangleObject implements InteractionObject {

	private final String DEV = "JumpRectangleObject";

	public String FormatterType = "Wellero.AddIns.Whiteboard.JumpRectangleObjectFormatter";

	private boolean isAnswered = false;

	public JumpRectangleObject(Context context) {
		super(context);
	}

	@Override
	public String getFormatterType() {
		return FormatterType;
	}

	@Override
	public Point getCenter() {
		// layoutParams must already be set.
		return new Point(layoutParams.leftMargin + layoutParams.width / 2, layoutParams.topMargin + layoutParams.height / 2);
	}

	@Override
	public boolean getCorrect() {
		return true;
	}

	@Override
	public boolean getAnswered() {
		return isAnswered;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger outside the rectangle cancels the jump.
		if (isTapUpInside(event))
			jump();
		// Every touch is consumed, so nothing under the rectangle gets it.
		return true;
	}

	private void jump() {
		// The link counts as answered even with no target or a target that cannot be read.
		isAnswered = true;
		if (attributeDictionary.get("JumpToProcedureSliceIndex") == null)
			return;
		int target;
		try {
			// Truncated, so "4.9" gives 4.
			target = (int) Double.parseDouble(attributeDictionary.get("JumpToProcedureSliceIndex").toString());
		} catch (NumberFormatException e) {
			Log.d(DEV, "JumpToProcedureSliceIndex " + attributeDictionary.get("JumpToProcedureSliceIndex"));
			return;
		}
		Log.d(DEV, "jump to " + target);
		Main.controller.jumpPage(target);
		// The key name is recorded after the jump is requested.
		if (Name != null)
			Main.controller.setKeyName(Name);
		if (Config.isOperationRecordBtnEnabled)
			Main.controller.recordOperation("", "N");
	}
}
