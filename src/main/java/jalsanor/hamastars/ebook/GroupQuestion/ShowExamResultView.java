package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Type of Controller.showExamResultView. Nothing in the program creates or shows the field (the
 * exam result is shown by ExamRevisedView, see GroupExamHandle.finishExam), so the view has no
 * content of its own.
 */
public class ShowExamResultView extends RelativeLayout {

	/**
	 * Only the context is passed on, so the view stays an empty RelativeLayout with no children.
	 */
	public ShowExamResultView(Context context) {
		super(context);
	}
}
