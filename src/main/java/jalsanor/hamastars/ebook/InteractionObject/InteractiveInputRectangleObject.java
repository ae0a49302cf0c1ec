package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;

/**
 * @file InteractiveInputRectangleObject.java
 *
 * @brief A box of an exercise page to type the answer into (InteractiveTouchRectangleObjectFormatter
 * on interactive pages, InteractiveType "InteractiveInput" on exam pages).
 *
 * The box lies at the object's BoundaryPoint bounds. The right answer is the Answer attribute;
 * letter case and surrounding spaces do not count. The text field (editText) carries the answer as
 * its tag and finishes with Controller.clickFunction.TextInputComplete, which has the page check
 * the typed text against the tag (InteractiveProcedureSlice.verifyOperation). answer always holds
 * the text typed so far, so the exam record ("correct:" / "wrong:" + answer) sees it even when the
 * keyboard was not closed with Done.
 */
public class InteractiveInputRectangleObject extends RectangleObject implements InteractionObject {

	protected final String DEV = "InteractiveInputRectangleObject";

	public String FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
	public String procdureSliceType = "";
	public int sliceIndex = 0;
	/** The text typed into the box. */
	public String answer = "";
	public EditText editText = null;

	protected HashMap<String, RecordData> recordDictionary = null;

	public InteractiveInputRectangleObject(Context context) {
		super(context);
	}

	public void setRecordDictionary(HashMap<String, RecordData> recordDictionary) {
		this.recordDictionary = recordDictionary;
	}

	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		// The field is made only on the first call. Later calls keep it and its typed text, and
		// only renew the tag and the text size below.
		if (editText == null) {
			editText = new EditText(getContext());
			editText.setBackgroundColor(Color.WHITE);
			editText.setTextColor(Color.BLACK);
			editText.setPadding(4, 0, 4, 0);
			setupEditText(editText);
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Updated on every keystroke, so answer is current even when the keyboard is
					// never closed with Done.
					answer = s.toString();
				}
			});
			addView(editText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// The page reads the right answer from this tag when Done is pressed.
		editText.setTag(getAnswerKey());
		updateTextSize();
	}

	/**
	 * One line that ends with the keyboard's Done key, which the page checks.
	 */
	protected void setupEditText(EditText editText) {
		editText.setSingleLine(true);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The listener is set only if clickFunction exists now. The field is made once, so it is
		// never added later.
		if (Main.controller.clickFunction != null)
			editText.setOnEditorActionListener(Main.controller.clickFunction.TextInputComplete);
	}

	/**
	 * Takes text as the answer and tells whether it is right.
	 */
	public boolean verify(String text) {
		// A null text becomes "", which counts as not answered and not right.
		answer = text == null ? "" : text;
		boolean correct = getCorrect();
		Log.d(DEV, getIdentifier() + " answer " + answer + " correct " + correct);
		// The key name and record entry are written only for a named box.
		if (recordDictionary != null && Name != null)
			recordDictionary.put(Name, new RecordData());
		if (Name != null)
			Main.controller.setKeyName(Name);
		// Needs initial to have run first, because editText is created there.
		editText.setTextColor(correct ? Color.BLACK : Color.RED);
		return correct;
	}

	@Override
	public String getFormatterType() {
		return FormatterType;
	}

	@Override
	public Point getCenter() {
		return new Point(layoutParams.leftMargin + layoutParams.width / 2, layoutParams.topMargin + layoutParams.height / 2);
	}

	@Override
	public boolean getCorrect() {
		String typed = answer == null ? "" : answer.trim();
		// Case and outer spaces are ignored: key " Paris " matches typed "paris ". Blank text is
		// never right, even when the key is "" as well.
		return typed.length() > 0 && getAnswerKey().trim().equalsIgnoreCase(typed);
	}

	/**
	 * The right answer of the box ("" when the book gives none).
	 */
	private String getAnswerKey() {
		return attributeDictionary.get("Answer") == null ? "" : attributeDictionary.get("Answer").toString();
	}

	@Override
	public boolean getAnswered() {
		return answer != null && answer.trim().length() > 0;
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		updateTextSize();
	}

	/**
	 * The text fills about six tenths of a one-line box.
	 */
	protected void updateTextSize() {
		// For example, a box 40 px high gets 24 px text, and 8 px is the floor. Nothing changes
		// until the layout has a positive height.
		if (editText != null && layoutParams != null && layoutParams.height > 0)
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8f, layoutParams.height * 0.6f));
	}
}
