/*
 * Builds a column of five type buttons, each 300 units wide. A tap hides this panel and opens the
 * next panel held by Main.controller.teachingCloudController, passing on the chosen type.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.view.View;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.utility.GlobalSetting.QuestionType;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 題目送出的第一步：選擇題型。單選與複選題接著設定選項數(SetAnswerView)，其他題型直接到送出確認
 * (StartAnswerConfirmView)；是非題固定兩個選項(O、X)。
 */
public class QuestionTypesView extends TeachingCloudPanel {

	public QuestionTypesView(Context context) {
		super(context, Utility.getString("chooseQuestionType", "選擇題型"));
		addTypeButton(QuestionType.ox);
		addTypeButton(QuestionType.singleChoice);
		addTypeButton(QuestionType.multipleChoice);
		addTypeButton(QuestionType.shortTextAnswer);
		addTypeButton(QuestionType.screenshot);
		setSize();
	}

	/**
	 * Only stores the size; it takes effect at the next setSize, which show calls.
	 */
	public void setScreenWidthHeight(int screenWidth, int screenHeight) {
		setScreenSize(screenWidth, screenHeight);
	}

	private void addTypeButton(final QuestionType questionType) {
		addButton(content, TeachingCloudController.getQuestionTypeName(questionType), 300, new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				TeachingCloudController teachingCloudController = Main.controller.teachingCloudController;
				// Choice types still need an option count. OX is fixed at 2, while short text and
				// screenshot questions pass 0, which the confirm panel shows without a count.
				if (questionType == QuestionType.singleChoice || questionType == QuestionType.multipleChoice)
					teachingCloudController.setAnswerView.show(questionType);
				else
					teachingCloudController.startAnswerConfirmView.show(questionType, (questionType == QuestionType.ox) ? 2 : 0);
			}
		});
	}
}
