/*
 * Shows which students have not yet answered a sent question, refreshed by polling. show(examID)
 * stops any earlier polling, clears the list and posts pollingRunnable at once. Each run asks
 * Qaservice for the names of those who have not answered, and nonAnswerStudentListHandler shows
 * the count and names, then queues the next run five seconds later, so a new request is only
 * queued after a reply. hide and stopGetNonAnswerStudentListThread end polling by clearing
 * isPolling, raising pollingGeneration and removing the queued run.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.Qaservice;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 學生作答狀況：題目送出後，每 5 秒向伺服器取一次尚未作答的學生(Qaservice.GetNonAnswerStudentList)，
 * 列出人數與名字。「觀看結果」開啟這次測驗的結果，「結束」或關閉停止查詢。
 */
public class StudentAnswerStateView extends TeachingCloudPanel {
	private static final long POLLING_INTERVAL = 5000L;

	private String examID = null;
	private boolean isPolling = false;
	/**
	 * Raised on every stop; each request remembers the value it was sent with, and its reply is
	 * dropped if the value has changed, so a late reply for an earlier exam never lands in the
	 * list after show is called again.
	 */
	private int pollingGeneration = 0;
	private TextView countView;
	private LinearLayout nameListLayout;
	private ScrollView scrollView;
	private Handler pollingHandler = new Handler();

	public StudentAnswerStateView(Context context) {
		super(context, Utility.getString("studentAnswerState", "學生作答狀況"));
		countView = createText("", 20);
		content.addView(countView);

		scrollView = new ScrollView(context);
		nameListLayout = new LinearLayout(context);
		nameListLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(nameListLayout);
		content.addView(scrollView);

		addButton(buttonBar, Utility.getString("viewResults", "觀看結果"), 140, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.controller.teachingCloudController.watchExamResultButton();
			}
		});
		addButton(buttonBar, Utility.getString("endAnswer", "結束"), 120, new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		setSize();
	}

	/**
	 * 開始查詢這次測驗的作答狀況
	 */
	public void show(String examID) {
		// Stopping first removes a queued run and makes replies still pending from the previous
		// exam stale.
		stopGetNonAnswerStudentListThread();
		this.examID = examID;
		countView.setText(Utility.getString("onProcessing", "處理中"));
		nameListLayout.removeAllViews();
		isPolling = true;
		// The first query runs right away; every later one is queued by the reply handler.
		pollingHandler.post(pollingRunnable);
		show();
	}

	@Override
	public void hide() {
		stopGetNonAnswerStudentListThread();
		super.hide();
	}

	/**
	 * 停止查詢(離開書本時也會呼叫)
	 */
	public void stopGetNonAnswerStudentListThread() {
		isPolling = false;
		pollingGeneration++;
		pollingHandler.removeCallbacks(pollingRunnable);
	}

	@Override
	public void setSize() {
		super.setSize();
		// The list is a third of the screen high but never less than scaled(120): with
		// screenHeight 1200 it gets 400 unless scaled(120) is larger.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(scaled(120), screenHeight / 3)));
	}

	private Runnable pollingRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isPolling || examID == null)
				return;
			final int generation = pollingGeneration;
			new Qaservice(context).GetNonAnswerStudentList(GlobalSetting.Account, GlobalSetting.PassWord, examID, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (generation == pollingGeneration)
						nonAnswerStudentListHandler.dispatchMessage(msg);
					return true;
				}
			}));
		}
	};

	private Handler nonAnswerStudentListHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			if (!isPolling)
				return true;
			// what 1 carries the list of names; any other value shows the failure text.
			if (msg.what == 1) {
				List<String> nameList = (List<String>) msg.obj;
				nameListLayout.removeAllViews();
				if (nameList.size() == 0) {
					countView.setText(Utility.getString("allAnswered", "全部學生都已作答"));
				} else {
					countView.setText(Utility.getString("notAnswered", "尚未作答") + "：" + nameList.size());
					for (String name : nameList)
						nameListLayout.addView(createText(name, 18));
				}
			} else {
				countView.setText(Utility.getString("downloadFailed", "取得失敗"));
			}
			// Queued after success and failure alike, so a failed query is tried again in five
			// seconds; the delay counts from the reply, not from the request.
			pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL);
			return true;
		}
	});
}
