package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

/**
 * @file EssayQuestionObjectFormatter.java
 *
 * @brief An essay question of an interactive page (EssayQuestionObjectFormatter): a box for free,
 * several-line text.
 *
 * It works like an input box (the text is kept in answer and recorded with it), but an essay has
 * no right answer to compare with: it counts as done, and right, once something is written.
 */
public class EssayQuestionObjectFormatter extends InteractiveInputRectangleObject {

	public EssayQuestionObjectFormatter(Context context) {
		super(context);
		FormatterType = "Wellero.AddIns.Whiteboard.EssayQuestionObjectFormatter";
	}

	/**
	 * Several lines, starting at the top; Enter starts a new line.
	 */
	@Override
	protected void setupEditText(EditText editText) {
		// This replaces the single-line set-up and does not call it, so no Done action or
		// TextInputComplete listener is attached. Enter adds a line.
		editText.setSingleLine(false);
		editText.setGravity(Gravity.TOP | Gravity.START);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	@Override
	public boolean getCorrect() {
		// An essay has no key to compare with, so any text with more than spaces makes it right.
		// Blank or space-only text counts as neither answered nor right.
		return getAnswered();
	}

	/**
	 * A fixed, readable size instead of one that fills the box.
	 */
	@Override
	protected void updateTextSize() {
		if (editText != null)
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}
}
