/*
 * The constructor lays out a prompt and a row of five count buttons, from MIN_OPTION_COUNT to
 * MAX_OPTION_COUNT. show(QuestionType) stores the type and renames the title. A tap hides the
 * panel and hands the stored type and that button's count to the confirm panel.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.utility.GlobalSetting.QuestionType;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 選擇題的答案選項：設定題目有幾個選項(2 到 6 個，A 起算)，再到送出確認(StartAnswerConfirmView)。
 * 學生作答時看到的就是這些選項(MultiSelectionAnswerView)。
 */
public class SetAnswerView extends TeachingCloudPanel {
	public static final int MIN_OPTION_COUNT = 2;
	public static final int MAX_OPTION_COUNT = 6;

	/**
	 * Holds the type between show and a count tap; single choice is used if the inherited show()
	 * is called without a type.
	 */
	private QuestionType questionType = QuestionType.singleChoice;

	public SetAnswerView(Context context) {
		super(context, Utility.getString("setAnswerOptions", "設定答案選項"));
		content.addView(createText(Utility.getString("chooseOptionCount", "請選擇選項數目"), 20));

		LinearLayout countRow = new LinearLayout(context);
		countRow.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(countRow);
		for (int count = MIN_OPTION_COUNT; count <= MAX_OPTION_COUNT; count++) {
			// A per-button copy of the loop value, so the button labelled 4 always passes 4.
			final int optionCount = count;
			addButton(countRow, String.valueOf(count), 60, new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					TeachingCloudController teachingCloudController = Main.controller.teachingCloudController;
					teachingCloudController.startAnswerConfirmView.show(questionType, optionCount);
				}
			});
		}
		setSize();
	}

	/**
	 * 為單選或複選題設定選項數
	 */
	public void show(QuestionType questionType) {
		this.questionType = questionType;
		// The title becomes the type name, then " - ", then the usual title, so it shows which
		// choice type is being set.
		titleView.setText(TeachingCloudController.getQuestionTypeName(questionType) + " - " + Utility.getString("setAnswerOptions", "設定答案選項"));
		show();
	}
}
