package jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The "send" button of a question page (RQSendObjectFormatter), at its BoundaryPoint bounds: a
 * tap checks every answer box of the page (InteractiveInputRectangleObject.verify, wrong answers
 * turn red) and tells how many answers are right. Its label is Text, or TextTW / TextEN /
 * TextTH / TextID / TextVI in the reader's language ("送出" when the book gives none), and follows
 * a change of language (updateLanguageText). The test handed in goes into the book's test
 * history (Controller.saveToHistoryXMLbyList): date, type (a test, or the practice of the
 * favourites), score (right / answers) and the time since the reader was opened (m:ss).
 */
public class RQSendObject extends RectangleObject {

	private final String DEV = "RQSendObject";

	private TextView labelView = null;

	public RQSendObject(Context context) {
		super(context);
	}

	@Override
	public void parseXml() {
		super.parseXml();
		if (labelView == null) {
			labelView = new TextView(getContext());
			labelView.setGravity(Gravity.CENTER);
			labelView.setTextColor(Color.WHITE);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.parseColor("#3F7FBF"));
			background.setCornerRadius(8);
			labelView.setBackground(background);
			addView(labelView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// Shares the text step with changes of language and size, so all three give the same
		// label.
		updateLanguageText();
	}

	public void updateLanguageText() {
		if (labelView == null)
			return;
		String text = TextViewObject.getLanguageText(attributeDictionary, "Text");
		labelView.setText(text == null ? Utility.getString("send", "送出") : text);
		// The label text is half the button's height in px. It is recomputed after every change of
		// size.
		if (layoutParams != null && layoutParams.height > 0)
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.height * 0.5f);
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		// reScaling changes the height, so the label size is worked out again.
		updateLanguageText();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// true is returned for every event, so ACTION_UP still arrives. Only a finger lifted
		// inside the button sends.
		if (isTapUpInside(event))
			send();
		return true;
	}

	private void send() {
		GeneralProcedureSlice slice = Main.controller.currentProcedureSlice();
		// Without a page or its interaction list, nothing is checked or written to the history.
		if (slice == null || slice.interactionObjectList == null)
			return;
		int total = 0;
		int correct = 0;
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			if (interactionObject instanceof InteractiveInputRectangleObject) {
				InteractiveInputRectangleObject input = (InteractiveInputRectangleObject) interactionObject;
				// Only answer boxes count toward the total. Other interaction objects are neither
				// checked nor counted.
				total++;
				// A box without an edit field is checked against its own stored answer instead of
				// typed text.
				if (input.verify(input.editText == null ? input.answer : input.editText.getText().toString()))
					correct++;
			}
		}
		Log.d(DEV, "send " + correct + "/" + total);
		new ToastMsg(getContext(), Utility.getString("correctCount", "答對") + " " + correct + " / " + total);
		// The type is kept on the controller before the history entry is written.
		Main.controller.randomQuestionV2Type = GlobalSetting.isMyFavorite ? Utility.getString("practiceFavorite", "練習最愛題目") : Utility.getString("test", "測驗");
		// elapsedRealtime is not moved by changes to the wall clock. Example: 125 s is written as
		// "2:05", and 600 s as "10:00".
		long seconds = (SystemClock.elapsedRealtime() - RandomQuestionMain.startTime) / 1000;
		// The date is written like "yyyy/MM/dd HH:mm" and the score as "3 / 5". A page without
		// answer boxes saves "0 / 0".
		Main.controller.saveToHistoryXMLbyList(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date()),
				Main.controller.randomQuestionV2Type, correct + " / " + total, String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
	}
}
