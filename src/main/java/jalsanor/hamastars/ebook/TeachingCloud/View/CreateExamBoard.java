/*
 * A horizontal bar of four buttons with which the teacher runs a classroom exam on the current
 * page. The first button toggles between starting and ending an exam, tracked by isExamStarted,
 * and relabels itself each time. The exam id is stored on Main.controller.examUID, where
 * showResult and MultiSelectionAnswerView read it. reset ends an exam that is still running and
 * hides the answer view, so it belongs before the bar is hidden.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 出題工具列(同步教室，不是教學雲時，畫面下方)：老師以目前這一頁出題。
 *
 * 「學生作答」starts the exam of this page on the students' screens: a new exam id
 * (Controller.examUID) goes out with the sync message screenSyncMessageStartExam "{exam id};{page}";
 * pressed again (「結束作答」) screenSyncMessageEndExam ends it. Students answer with
 * MultiSelectionAnswerView. 「公佈答案」 opens MultiSelectionAnswerView as the teacher's answer,
 * 「觀看結果」 the result page {Config.SyncExamURL}?MID={book folder}&SID={page}&EID={exam id}.
 * An exam needs the screen sync as sender (or an observed member), which sends the messages.
 */
public class CreateExamBoard extends LinearLayout {
	private static final String DEV = "CreateExamBoard";
	private Context context;
	private BlackTextButton startExamButton;
	/**
	 * Reflects only starts and ends sent from this bar; messages from elsewhere do not change it.
	 */
	private boolean isExamStarted = false;

	public CreateExamBoard(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(160, 0, 0, 0));

		// The button reference is kept so startExam and endExam can change its label.
		startExamButton = addButton(Utility.getString("studentAnswer", "學生作答"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExamStarted)
					endExam();
				else
					startExam();
			}
		});
		addButton(Utility.getString("announceAnswer", "公佈答案"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.controller.showMultiSelectionAnswerView(true);
			}
		});
		addButton(Utility.getString("viewResults", "觀看結果"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				showResult();
			}
		});
		addButton(Utility.getString("closeMsg", "關閉"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.controller.hideCreateExamBoard();
			}
		});
	}

	/**
	 * Each button gets the same 120-unit width and is appended after the previous one, so the
	 * order of the calls in the constructor is the on-screen order.
	 */
	private BlackTextButton addButton(String text, OnClickListener listener) {
		BlackTextButton button = new BlackTextButton(context, text);
		button.setButtonWidth(120);
		button.setSize();
		button.setOnClickListener(listener);
		addView(button);
		return button;
	}

	/**
	 * True only when screen sync is enabled in Config and this device is either the sync sender or
	 * in the observable observe state.
	 */
	private static boolean canSendExamMessage() {
		return Config.screenSynchronousEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable);
	}

	private void startExam() {
		// Without sync, no id is created, no message is sent, and the toggle does not change.
		if (!canSendExamMessage()) {
			new ToastMsg(context, Utility.getString("examNeedSync", "請先開始同步，學生才能作答"));
			return;
		}
		// The id is the current System.nanoTime value. For example, id 9876543210 on slice 5
		// broadcasts "9876543210;5".
		String examUID = String.valueOf(System.nanoTime());
		Main.controller.examUID = examUID;
		String description = examUID + ";" + Main.controller.CurrentSlice;
		DebugMessage.informationLog(DEV, "startExam", "sendBroadcast " + description);
		Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageStartExam, description);
		isExamStarted = true;
		startExamButton.setText(Utility.getString("endAnswer", "結束作答"));
	}

	private void endExam() {
		// When sync is off at this point the message is skipped, but the local state and label
		// below are still reset.
		if (canSendExamMessage())
			Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageEndExam, "");
		// examUID is left in place, so the result page can still be opened after the exam has
		// ended.
		isExamStarted = false;
		startExamButton.setText(Utility.getString("studentAnswer", "學生作答"));
	}

	private void showResult() {
		// No exam has set an id on the controller yet, so there is no result page to open.
		if (Main.controller.examUID == null || Main.controller.examUID.equals("")) {
			new ToastMsg(context, Utility.getString("noExam", "目前沒有進行中的測驗"));
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, SyncWebviewActivity.class);
		Bundle bundle = new Bundle();
		// These extras are for SyncWebviewActivity. For example, book folder B, slice 5 and id 42
		// give {SyncExamURL}?MID=B&SID=5&EID=42.
		bundle.putBoolean("syncEnable", false);
		bundle.putString("NAVIGATETO", Config.SyncExamURL + "?MID=" + Config.getCurrentBookName() + "&SID=" + Main.controller.CurrentSlice
				+ "&EID=" + Main.controller.examUID);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * 收起工具列前呼叫：進行中的測驗結束，公佈答案的畫面收起
	 */
	public void reset() {
		// The end message is sent only if an exam is running; the answer view is hidden either
		// way.
		if (isExamStarted)
			endExam();
		Main.controller.hideMultiSelectionAnswerView();
	}
}
