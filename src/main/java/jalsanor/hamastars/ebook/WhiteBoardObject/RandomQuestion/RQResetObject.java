/*
 * Works as a button that clears the answers on the current question page. parseXml builds the
 * label once and sets its text and size from the attributes. A tap that ends inside the button
 * calls reset. reset empties every input box of the current procedure slice, then has the slice
 * put its other answers back to the start.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The "answer again" button of a question page (RQResetObjectFormatter), at its BoundaryPoint
 * bounds: a tap empties the page's answer boxes and puts its other answers (connections, dragged
 * pictures) back to the start (GeneralProcedureSlice.resetInteraction). Its label is Text (or
 * its language forms, see TextViewObject), "重新作答" when the book gives none.
 */
public class RQResetObject extends RectangleObject {

	private TextView labelView = null;

	public RQResetObject(Context context) {
		super(context);
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// The null check keeps a second parseXml call from stacking another label on the button.
		if (labelView == null) {
			labelView = new TextView(getContext());
			labelView.setGravity(Gravity.CENTER);
			labelView.setTextColor(Color.WHITE);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.parseColor("#BF7F3F"));
			background.setCornerRadius(8);
			labelView.setBackground(background);
			addView(labelView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		String text = TextViewObject.getLanguageText(attributeDictionary, "Text");
		labelView.setText(text == null ? Utility.getString("answerAgain", "重新作答") : text);
		// The text is half the button's pixel height: for example, an 80 px tall button gets 40 px
		// text. This is skipped while the height is still 0 or unset.
		if (layoutParams != null && layoutParams.height > 0)
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.height * 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTapUpInside(event))
			reset();
		// Every event is consumed, ACTION_DOWN included, so the later ACTION_UP reaches this view.
		return true;
	}

	private void reset() {
		GeneralProcedureSlice slice = Main.controller.currentProcedureSlice();
		// With no current slice there is nothing to reset.
		if (slice == null)
			return;
		if (slice.interactionObjectList != null) {
			for (InteractionObject interactionObject : slice.interactionObjectList) {
				if (interactionObject instanceof InteractiveInputRectangleObject) {
					InteractiveInputRectangleObject input = (InteractiveInputRectangleObject) interactionObject;
					if (input.editText != null) {
						// The box gets an empty text, black text and touch focus back, so it can
						// be typed in again.
						input.editText.setText("");
						input.editText.setTextColor(Color.BLACK);
						input.editText.setFocusableInTouchMode(true);
						input.editText.setFocusable(true);
					}
				}
			}
		}
		// This runs after the boxes are cleared, and also when the slice has no interaction list.
		slice.resetInteraction();
	}
}
