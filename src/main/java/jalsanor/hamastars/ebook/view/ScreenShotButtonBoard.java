/*
 * Bar with send and stop buttons that switch the controller's screenshot state between Send and
 * Close. Sending also pushes a screenshot message at once when this device is the sync sender;
 * stopping cancels the controller's screenshot timer and, for a sender, sends the hide message.
 * refreshButtons enables exactly one button from that state, and reset stops an active send.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 螢幕截圖按鈕列(畫面下方)：同步發送方用來把目前書頁的截圖傳給接收方，或停止傳送。
 * 「傳送截圖」把截圖狀態設為 Send 並立即送出一張；之後換頁或寫註記時 Controller/ImageSection 會再送。
 * 「停止傳送」把狀態設為 Close，並通知接收方收起截圖。
 */
public class ScreenShotButtonBoard extends LinearLayout {

	private Context context = null;
	private BlackTextButton sendButton = null;
	private BlackTextButton stopButton = null;

	private int buttonWidth = 120;

	public ScreenShotButtonBoard(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(160, 0, 0, 0));

		sendButton = new BlackTextButton(context, Utility.getString("sendScreenshot", "傳送截圖"));
		sendButton.setButtonWidth(buttonWidth);
		sendButton.setSize();
		addView(sendButton);

		stopButton = new BlackTextButton(context, Utility.getString("stopScreenshot", "停止傳送"));
		stopButton.setButtonWidth(buttonWidth);
		stopButton.setSize();
		addView(stopButton);

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSending();
			}
		});
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSending();
			}
		});

		// Initial enable state follows whatever screenshot state the controller already holds.
		refreshButtons();
	}

	private boolean isSender() {
		return GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender;
	}

	/**
	 * 開始傳送截圖；不是同步發送方時只記下狀態，開始同步後換頁時才會送出
	 */
	private void startSending() {
		// State is set before the sender check, so Send is recorded even when no message can go
		// out yet.
		Main.controller.setScreenShotState(GlobalSetting.ScreenShotState.Send);
		if (isSender())
			Main.controller.sendScreenSyncMessageShowScreenshot();
		else
			new ToastMsg(context, Utility.getString("screenshotAfterSync", "開始同步後才會傳送截圖"));
		refreshButtons();
	}

	/**
	 * 停止傳送截圖並通知接收方收起截圖
	 */
	private void stopSending() {
		Main.controller.setScreenShotState(GlobalSetting.ScreenShotState.Close);
		// Cancelled and dropped so the timer no longer fires after stopping.
		if (Main.controller.screenShotTimer != null) {
			Main.controller.screenShotTimer.cancel();
			Main.controller.screenShotTimer = null;
		}
		if (isSender())
			Main.controller.sendScreenSyncMessageHideScreenshot();
		refreshButtons();
	}

	private void refreshButtons() {
		// With no controller, isSending is false: send enabled, stop disabled.
		boolean isSending = Main.controller != null
				&& Main.controller.getScreenShotState() == GlobalSetting.ScreenShotState.Send;
		sendButton.setEnabled(!isSending);
		stopButton.setEnabled(isSending);
	}

	/**
	 * 關閉按鈕列前呼叫：正在傳送時停止傳送，按鈕回到初始狀態
	 */
	public void reset() {
		// stopSending refreshes the buttons itself, so the else branch covers the not-sending
		// case.
		if (Main.controller != null && Main.controller.getScreenShotState() == GlobalSetting.ScreenShotState.Send)
			stopSending();
		else
			refreshButtons();
	}
}
