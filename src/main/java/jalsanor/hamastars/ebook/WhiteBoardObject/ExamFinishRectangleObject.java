package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;

/**
 * The "hand in" area of an exam (ExamFinishRectangleObjectFormatter): a tap during a running exam
 * ends it (GroupExamHandle.finishExam), before its time is up. The page hands over all its
 * whiteboard dictionaries and the index of this object's own; the area itself lies at its
 * BoundaryPoint bounds like every RectangleObject. Outside an exam a tap does nothing.
 */
public class ExamFinishRectangleObject extends RectangleObject {

	private final String DEV = "ExamFinishRectangleObject";

	public ExamFinishRectangleObject(Context context) {
		super(context);
	}

	public void setAttributeDictionary(List<HashMap<String, Object>> attributeDictionaryArray, int index) {
		// index must lie within the list, or get throws IndexOutOfBoundsException.
		setAttributeDictionary(attributeDictionaryArray.get(index));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is claimed only during an exam. Outside one, the rest of the gesture goes to
		// the views beneath and the tap does nothing.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			return GroupExamHandle.getIsExam();
		// The exam is checked again on release, in case it ended during the press.
		if (isTapUpInside(event) && GroupExamHandle.getIsExam()) {
			Log.d(DEV, "finish exam");
			GroupExamHandle.finishExam(getContext());
		}
		return true;
	}
}
