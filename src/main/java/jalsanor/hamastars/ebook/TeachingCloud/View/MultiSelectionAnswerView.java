/*
 * An option panel for answering, or for publishing the answer, of one question. The constructor
 * fixes the options from the question type and count, preselects the letters found in a previous
 * answer, and adds one button per option. selectOption edits selectedList and updateOptionButtons
 * repaints the buttons to match. send chooses a route: teaching-cloud uploads through Qaservice
 * with result handlers, or sendClassroomAnswer, which builds a record and posts it on a background
 * thread. Answer strings always follow option order, not the order of clicks.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Record.RecordOperation;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.Qaservice;
import jalsanor.hamastars.ebook.TinCan.QuizzeJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.Web.WebViewForAlertInform;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.QuestionType;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 選擇題作答(學生)或公佈答案(老師，isSolution)：點選項選答案，右鈕送出，左鈕收起畫面
 * (學生用來「瀏覽題目」：Controller 再次顯示時以 getSelectedAnswer 帶回已選的答案)。
 *
 * The options follow the question: in the teaching cloud the current exam's type and option count
 * (TeachingCloudController.currentQuestionType / currentOptionCount; 是非題 O、X, single choice one
 * letter, multiple choice any letters from A); in a classroom sync exam four options A-D, any
 * number of them. The answer is the chosen options' labels in order, e.g. "AC" or "O".
 * <p>
 * Sending: teaching cloud student → Qaservice.uploadStudentAnswer (then the teacher's page is told
 * "Ans:{account}" and a TinCan QuizAnswer record is made); teaching cloud teacher → Qaservice
 * UploadSolution; classroom sync (Controller.examUID from the teacher's start message) → the
 * record of the answer (RecordOperation XML, KeyName and attribute EID = the exam id, InputAns the
 * answer, Answer the answer too when it is the teacher's) to SOAP {Config.SyncExamWebService}
 * InsertDCExamByString, the server of the exam result page.
 */
public class MultiSelectionAnswerView extends TeachingCloudPanel {
	private static final String DEV = "MultiSelectionAnswerView";

	/**
	 * Set once in the constructor. It picks the title, the Qaservice call, and whether the
	 * record's Answer field is filled.
	 */
	private boolean isSolution = false;
	/**
	 * When true, choosing an option replaces the previous choice instead of adding to it.
	 */
	private boolean isSingleSelection = false;
	/**
	 * optionList, optionButtonList and selectedList's contents line up by label: button i belongs
	 * to optionList entry i, and updateOptionButtons depends on that pairing.
	 */
	private List<String> optionList = new ArrayList<String>();
	private List<String> selectedList = new ArrayList<String>();
	private List<View> optionButtonList = new ArrayList<View>();
	/**
	 * Stays multipleChoice outside the teaching cloud, which gives the classroom case any number
	 * of letters.
	 */
	private QuestionType questionType = QuestionType.multipleChoice;
	private BlackTextButton leftButton;
	private BlackTextButton rightButton;
	/**
	 * A GMT timestamp taken at construction, passed as the start time of the TinCan quiz record.
	 */
	private String startTime = "";

	public MultiSelectionAnswerView(Context context, boolean isSolution) {
		this(context, isSolution, "");
	}

	/**
	 * @param selectedAnswer 先選好的答案(上一次畫面的 getSelectedAnswer)
	 */
	public MultiSelectionAnswerView(Context context, boolean isSolution, String selectedAnswer) {
		super(context, isSolution ? Utility.getString("announceAnswer", "公佈答案") : Utility.getString("quizAnswer", "隨堂作答"));
		this.isSolution = isSolution;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		startTime = sdf.format(new Date());

		// Four options (A-D) unless the teaching cloud supplies a count.
		int optionCount = 4;
		if (Config.isTeachingCloud && Main.controller != null && Main.controller.teachingCloudController != null) {
			questionType = Main.controller.teachingCloudController.currentQuestionType;
			optionCount = Main.controller.teachingCloudController.currentOptionCount;
		}
		if (questionType == QuestionType.ox) {
			optionList.add("O");
			optionList.add("X");
			isSingleSelection = true;
		} else {
			// The count is clamped to the SetAnswerView bounds, then index i becomes 'A' + i, so
			// 0, 1, 2 give A, B, C.
			optionCount = Math.max(SetAnswerView.MIN_OPTION_COUNT, Math.min(SetAnswerView.MAX_OPTION_COUNT, optionCount));
			for (int i = 0; i < optionCount; i++)
				optionList.add(String.valueOf((char) ('A' + i)));
			isSingleSelection = (questionType == QuestionType.singleChoice);
		}

		// Each option is checked with contains, so "CA" preselects A and C, and letters that are
		// not options are ignored.
		if (selectedAnswer != null) {
			for (String option : optionList) {
				if (selectedAnswer.contains(option))
					selectedList.add(option);
			}
		}

		LinearLayout optionRow = new LinearLayout(context);
		optionRow.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(optionRow);
		// option is final so each listener captures its own label.
		for (final String option : optionList) {
			View optionButton = addButton(optionRow, option, 60, new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectOption(option);
				}
			});
			optionButtonList.add(optionButton);
		}
		// Paints the preselected options before the panel is first shown.
		updateOptionButtons();

		leftButton = addButton(buttonBar, Utility.getString("cancelMsg", "取消"), 140, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the panel; the selection is kept, so getSelectedAnswer still returns
				// it.
				setVisibility(View.GONE);
			}
		});
		rightButton = addButton(buttonBar, Utility.getString("sendAnswer", "答案送出"), 140, new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		setSize();
	}

	/**
	 * 已選的答案，例如 "AC"
	 */
	public String getSelectedAnswer() {
		// Walking optionList keeps option order: a selection of [C, A] returns "AC".
		StringBuilder answer = new StringBuilder();
		for (String option : optionList) {
			if (selectedList.contains(option))
				answer.append(option);
		}
		return answer.toString();
	}

	/**
	 * 左鈕(收起畫面)的文字
	 * @param isHidden true 時不顯示這個按鈕
	 */
	public void setLeftButton(String text, boolean isHidden) {
		leftButton.setText(text);
		leftButton.setVisibility(isHidden ? View.GONE : View.VISIBLE);
	}

	/**
	 * 右鈕(送出答案)的文字
	 * @param isHidden true 時不顯示這個按鈕
	 */
	public void setRightButton(String text, boolean isHidden) {
		rightButton.setText(text);
		rightButton.setVisibility(isHidden ? View.GONE : View.VISIBLE);
	}

	private void selectOption(String option) {
		// Clicking a chosen option clears it, in single-choice mode too, so an empty selection is
		// possible.
		if (selectedList.contains(option)) {
			selectedList.remove(option);
		} else {
			if (isSingleSelection)
				selectedList.clear();
			selectedList.add(option);
		}
		updateOptionButtons();
	}

	private void updateOptionButtons() {
		for (int i = 0; i < optionButtonList.size(); i++) {
			boolean isSelected = selectedList.contains(optionList.get(i));
			optionButtonList.get(i).setBackgroundColor(isSelected ? Color.parseColor("#FFE240") : Color.TRANSPARENT);
		}
	}

	private void send() {
		final String answer = getSelectedAnswer();
		// With nothing chosen, nothing is sent and the panel stays open.
		if (answer.length() == 0) {
			new ToastMsg(context, Utility.getString("noAnswer", "未作答"));
			return;
		}

		// The route depends only on Config.isTeachingCloud; isSolution matters only inside the
		// teaching-cloud branch.
		if (Config.isTeachingCloud) {
			Qaservice qaservice = new Qaservice(context);
			if (isSolution)
				qaservice.UploadSolution(GlobalSetting.Account, GlobalSetting.PassWord, TeachingCloudController.getExamName(),
						GlobalSetting.teachingCloudClassID, answer, solutionResultHandler);
			else
				qaservice.uploadStudentAnswer(GlobalSetting.Account, GlobalSetting.PassWord, TeachingCloudController.getExamName(), answer,
						answerResultHandler);
		} else {
			sendClassroomAnswer(answer);
		}
	}

	/**
	 * A what of 1 means success. The panel hides only then, so after a failure the teacher can
	 * press send again.
	 */
	private Handler solutionResultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				new ToastMsg(context, Utility.getString("announceAnswerSuccess", "答案公佈成功"));
				setVisibility(View.GONE);
			} else {
				new ToastMsg(context, Utility.getString("announceAnswerFail", "答案公佈失敗"));
			}
			return true;
		}
	});

	private Handler answerResultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				new ToastMsg(context, Utility.getString("uploadAnswerSuccess", "作答成功"));
				setVisibility(View.GONE);
				// The lesson panel that opened this one is closed as well, since the exam is now
				// answered.
				if (Main.controller.lesssonAnswerView != null && Main.controller.lesssonAnswerView.getVisibility() == View.VISIBLE)
					Main.controller.lesssonAnswerView.setVisibility(View.GONE);
				WebViewForAlertInform.getSelf(context).sendInform("Ans:" + GlobalSetting.Account);
				// The answer is read again from the current selection when the reply arrives.
				upLoadTinCanRecode(getSelectedAnswer());
			} else {
				new ToastMsg(context, Utility.getString("uploadAnswerFail", "作答失敗"));
			}
			return true;
		}
	});

	private void upLoadTinCanRecode(String answer) {
		// With Config.TinCanRecode off, no record is made.
		if (!Config.TinCanRecode)
			return;
		// The uploader is created on first use and kept on the controller for later records.
		if (Main.controller.tinCanUpLoader == null)
			Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
		String examID = Main.controller.teachingCloudController.currentExamID;
		// The question type goes in as both its enum name and its ordinal; a missing exam id
		// becomes "".
		QuizzeJsonObject quizze = new QuizzeJsonObject(questionType.name(), questionType.ordinal(), examID == null ? "" : examID, answer, startTime);
		Main.controller.tinCanUpLoader.upLoadRecode("QuizAnswer", quizze);
	}

	/**
	 * 同步教室的測驗：答案做成操作記錄送到測驗伺服器
	 */
	private void sendClassroomAnswer(String answer) {
		// The id comes from the teacher's start message; without one, nothing is recorded.
		final String examUID = Main.controller.examUID;
		if (examUID == null || examUID.equals("")) {
			new ToastMsg(context, Utility.getString("noExam", "目前沒有進行中的測驗"));
			return;
		}

		RecordOperation record = new RecordOperation(context);
		// The first entry of the new record's list is filled here, before setJalsaNorDic.
		HashMap<String, String> practice = record.Record_A_array.get(0).get("Record_A_Dictionary");
		practice.put("PassWord", GlobalSetting.PassWord);
		// A 12-hour format with an AM/PM marker in the Taiwan locale. The same string is passed as
		// the time argument below, so both fields match.
		practice.put("EndTime", new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.TAIWAN).format(Calendar.getInstance().getTime()));
		practice.put("Status", "1");
		record.setJalsaNorDic("", String.valueOf(Main.controller.CurrentSlice), "", examUID, "", answer, "", isSolution ? answer : "",
				practice.get("EndTime"), "C", 0, null, null, "EID", examUID);
		final String xml = record.getXmlString();
		// The panel hides before the server replies. The result is shown only as a toast, so a
		// failure does not reopen the panel.
		setVisibility(View.GONE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				WebService webService = new WebService(Config.SyncExamWebService, "InsertDCExamByString");
				String result = webService.getWebServiceReportString("doc", xml);
				DebugMessage.informationLog(DEV, "sendClassroomAnswer", "answer=" + result);
				// A null result, or one starting with "Error", counts as failure; any other text
				// counts as success.
				final boolean isSuccess = result != null && !result.startsWith("Error");
				// The toast is posted through runOnUiThread. If the context is not an Activity,
				// the result is only logged.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isSuccess)
								new ToastMsg(context, Utility.getString("uploadAnswerSuccess", "作答成功"));
							else
								new ToastMsg(context, Utility.getString("uploadAnswerFail", "作答失敗"));
						}
					});
				}
			}
		}).start();
	}
}
