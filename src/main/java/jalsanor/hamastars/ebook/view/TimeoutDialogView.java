/*
 * Builds a hidden dialog with a countdown message and a continue button. The full count is read
 * from GlobalSetting.timerCount once, at construction. The continue button and the close button
 * both write that count back to GlobalSetting.timerCount and hide the view, so the countdown runs
 * again from that value. setTimeCount only rewrites the message text.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.Color;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 閒置逾時提醒：倒數剩下 30 秒時由 Controller 顯示，並每秒以 setTimeCount 更新剩下的秒數，
 * 倒數結束時 Controller 關閉電子書。按「繼續閱讀」把倒數恢復成建立本 view 時的完整秒數並隱藏。
 * 本 view 應在倒數開始前建立(例如與 Controller.initialTimeoutTimer 一起)，那時的 GlobalSetting.timerCount 即完整秒數。
 */
public class TimeoutDialogView extends FrameLayout {

	private BasicDialogView dialogView = null;
	private TextView messageTextView = null;
	private BlackTextButton continueButton = null;

	/** 繼續閱讀時恢復的倒數秒數 */
	private final int fullTimeCount;

	private float textSize = 20;

	public TimeoutDialogView(Context context) {
		super(context);
		fullTimeCount = GlobalSetting.timerCount;

		dialogView = BasicDialogView.addCentered(this, Utility.getString("timeoutTitle", "閒置提醒"));

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Ten pixels on each side, scaled by the screen density ratio.
		int padding = (int) (10 * CheckDeviceLayout.scaledRatioByDpi());
		contentLayout.setPadding(padding, padding, padding, padding);
		dialogView.getContent().addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		messageTextView = new TextView(context);
		messageTextView.setTextColor(Color.BLACK);
		messageTextView.setTextSize(textSize);
		messageTextView.setGravity(Gravity.CENTER);
		contentLayout.addView(messageTextView);

		continueButton = new BlackTextButton(context, Utility.getString("continueReading", "繼續閱讀"));
		continueButton.setButtonWidth(140);
		continueButton.setSize();
		contentLayout.addView(continueButton);
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the shared counter before hiding means the countdown continues from
				// the full count on its next tick.
				GlobalSetting.timerCount = fullTimeCount;
				setVisibility(View.GONE);
			}
		});

		// 關閉對話框也算繼續閱讀
		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalSetting.timerCount = fullTimeCount;
				setVisibility(View.GONE);
			}
		});

		// The message is filled in before the dialog measures itself, so the dialog size includes
		// the text.
		setTimeCount(0);
		dialogView.calculateNonScaledSize();
		dialogView.setSize();
		setVisibility(View.GONE);
	}

	/**
	 * 顯示剩下的秒數(負數顯示為 0)
	 */
	public void setTimeCount(int seconds) {
		int remaining = Math.max(0, seconds);
		messageTextView.setText(Utility.getString("timeoutMessage", "您已閒置一段時間，電子書將在") + " " + remaining + " "
				+ Utility.getString("timeoutSeconds", "秒後關閉"));
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Bringing the view to the front when it is shown keeps it above siblings that were added
		// or raised after it.
		if (visibility == View.VISIBLE)
			bringToFront();
	}
}
