/*
 * Keeps the question type and option count between show and the OK tap. show stores both and
 * writes a two-line message. OK hides the panel and passes both values to
 * teachingCloudController.sendQuestion, while Cancel only hides. Both buttons sit in the shared
 * frame's button bar below the message.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.utility.GlobalSetting.QuestionType;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 送出題目前的確認：顯示題型與選項數，「確定」送出題目(白板上的畫面)並開始讓學生作答。
 */
public class StartAnswerConfirmView extends TeachingCloudPanel {
	private TextView messageView;
	/**
	 * Starts as none and 0; each show overwrites both before OK can be tapped on a visible panel.
	 */
	private QuestionType questionType = QuestionType.none;
	private int optionCount = 0;

	public StartAnswerConfirmView(Context context) {
		super(context, Utility.getString("sendTopic", "題目送出"));
		messageView = createText("", 20);
		content.addView(messageView);

		addButton(buttonBar, Utility.getString("okMsg", "確定"), 120, new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				Main.controller.teachingCloudController.sendQuestion(questionType, optionCount);
			}
		});
		addButton(buttonBar, Utility.getString("cancelMsg", "取消"), 120, new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		setSize();
	}

	/**
	 * @param optionCount 選項數；簡答與截圖作答為 0
	 */
	public void show(QuestionType questionType, int optionCount) {
		this.questionType = questionType;
		this.optionCount = optionCount;
		String type = TeachingCloudController.getQuestionTypeName(questionType);
		// Multiple choice with 4 gives the type name followed by " (4 個選項)"; a count of 0 leaves
		// the type name alone.
		if (optionCount > 0)
			type += " (" + optionCount + " " + Utility.getString("options", "個選項") + ")";
		messageView.setText(Utility.getString("questionType", "題型") + "：" + type + "\n"
				+ Utility.getString("confirmStartAnswer", "確定送出題目並開始作答？"));
		show();
	}

	/**
	 * 轉向時只會呼叫 setSize，所以在這裡取得目前的畫面大小
	 */
	@Override
	public void setSize() {
		// Config's current size is stored before the base layout, so the box width follows the
		// rotated screen.
		setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		super.setSize();
	}
}
