/*
 * Horizontal bar that toggles voice recording through the controller and shows elapsed time as
 * mm:ss. Recording state is not stored here: isRecording checks whether
 * Controller.mediaRecorderClass is set, so every toggle is followed by refresh to read the new
 * state. A main-looper Handler reposts timeUpdater once a second while recording, and
 * setVisibility stops that when hidden and resumes it when shown.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 錄音列：錄音鈕(開始/結束錄音)、錄音經過的時間，與關閉鈕。
 * 錄音本身由 Controller.recordingVoiceController 進行，結束時錄音檔成為目前書頁上的錄音註記。
 * 位置由 InitialLayoutView 安排；關閉時若還在錄音，先結束錄音。
 */
public class MusicRecordingLayout extends LinearLayout {

	private BlackTextButton recordButton = null;
	private TextView timeTextView = null;
	private BlackTextButton closeButton = null;

	/**
	 * Wall-clock time at which refresh last saw recording active; showElapsedTime measures from
	 * it.
	 */
	private long recordStartTime = 0;
	private Handler timeHandler = new Handler(Looper.getMainLooper());

	/** 錄音中每秒更新經過的時間 */
	private Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			if (isRecording()) {
				showElapsedTime();
				// Reposts only while recording, so the chain stops by itself once the recorder is
				// cleared.
				timeHandler.postDelayed(this, 1000);
			}
		}
	};

	public MusicRecordingLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.argb(200, 255, 255, 255));
		int padding = (int) (4 * CheckDeviceLayout.scaledRatioByDpi());
		setPadding(padding, padding, padding, padding);

		recordButton = new BlackTextButton(context, Utility.getString("startrecording", "開始錄音"));
		recordButton.setButtonWidth(110);
		recordButton.setSize();
		addView(recordButton);

		timeTextView = new TextView(context);
		timeTextView.setTextColor(Color.BLACK);
		timeTextView.setTextSize(20);
		timeTextView.setGravity(Gravity.CENTER);
		timeTextView.setPadding(padding * 2, 0, padding * 2, 0);
		timeTextView.setText("00:00");
		addView(timeTextView);

		closeButton = new BlackTextButton(context, Utility.getString("close", "關閉"));
		closeButton.setButtonWidth(70);
		closeButton.setSize();
		addView(closeButton);

		recordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.controller.recordingVoiceController();
				refresh();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An active recording is stopped by toggling once more before the bar is hidden.
				if (isRecording())
					Main.controller.recordingVoiceController();
				Main.controller.hideMusicRecordingLayout();
			}
		});

		setVisibility(View.GONE);
	}

	private boolean isRecording() {
		return Main.controller != null && Main.controller.mediaRecorderClass != null;
	}

	/**
	 * 依錄音狀態更新按鈕文字與計時
	 */
	private void refresh() {
		// Removing first leaves at most one pending updater; otherwise each refresh would start
		// another once-a-second chain.
		timeHandler.removeCallbacks(timeUpdater);
		if (isRecording()) {
			recordButton.setText(Utility.getString("stoprecording", "結束錄音"));
			recordStartTime = System.currentTimeMillis();
			showElapsedTime();
			timeHandler.postDelayed(timeUpdater, 1000);
		} else {
			recordButton.setText(Utility.getString("startrecording", "開始錄音"));
			timeTextView.setText("00:00");
		}
	}

	private void showElapsedTime() {
		// Example: 125000 ms gives 125 s, shown as 02:05; minutes are not capped, so 100 minutes
		// shows as 100:00.
		long seconds = (System.currentTimeMillis() - recordStartTime) / 1000;
		timeTextView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
	}

	/**
	 * 隱藏時停止計時；顯示時依目前錄音狀態更新
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			// 隱藏期間仍在錄音時，繼續計時
			if (isRecording()) {
				// recordStartTime is kept, so the time continues from the original start instead
				// of restarting at zero.
				timeHandler.removeCallbacks(timeUpdater);
				timeHandler.post(timeUpdater);
			} else {
				// Not recording: refresh resets the button label to start and the time to 00:00.
				refresh();
			}
		} else {
			timeHandler.removeCallbacks(timeUpdater);
		}
	}
}
