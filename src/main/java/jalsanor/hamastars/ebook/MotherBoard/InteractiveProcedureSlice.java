package jalsanor.hamastars.ebook.MotherBoard;

import android.content.Context;
import android.util.Log;

import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;

/**
 * @file InteractiveProcedureSlice.java
 *
 * @brief A page whose questions are answered by typing (Wellero.Project.InteractiveProcedureSliceFormatter).
 *
 * Its touch rectangles become input boxes (InteractiveInputRectangleObject); the box's text field
 * carries the answer key of its question as tag, and a finished entry comes back here through
 * ClickFunction.TextInputComplete.
 */
public class InteractiveProcedureSlice extends GeneralProcedureSlice {

	String DEV = "InteractiveProcedureSlice";

	public InteractiveProcedureSlice(Context context) {
		super(context);
	}

	/**
	 * Checks a typed answer against the answer key. Spaces around the answer and the case of
	 * letters do not count. The typed text is kept as the answer of the box that carries this key,
	 * so that the exam record and a revisit show it.
	 */
	public boolean verifyOperation(String answerKey, String answer) {
		String typed = answer == null ? "" : answer.trim();
		// An empty answer is never correct. Spaces and case are ignored, so key " Paris" matches
		// "paris ".
		boolean correct = answerKey != null && !typed.equals("") && answerKey.trim().equalsIgnoreCase(typed);
		Log.d(DEV, "verifyOperation " + typed + " correct=" + correct);

		if (interactionObjectList != null) {
			for (InteractionObject interactionObject : interactionObjectList) {
				if (interactionObject instanceof InteractiveInputRectangleObject) {
					InteractiveInputRectangleObject inputObject = (InteractiveInputRectangleObject) interactionObject;
					// Only the first box whose text field's tag equals the key gets the answer.
					if (inputObject.editText != null && answerKey != null && answerKey.equals(inputObject.editText.getTag())) {
						// Stored trimmed, whether right or wrong.
						inputObject.answer = typed;
						break;
					}
				}
			}
		}
		return correct;
	}
}
