/*
 * Shows the exam's remaining time as a small draggable pill, which CountingDownLayout refreshes
 * each second through updateTimeText. initial builds it for a screen size and may run again after
 * rotation, keeping the shown text and the place it was dragged to. A tap is passed to the click
 * handler that brings back the full countdown.
 */
package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * Minimised form of the exam countdown: a small draggable label with the remaining time, which
 * CountingDownLayout keeps up to date. A tap brings the full countdown back in its place
 * (ClickFunction.CountingDownMaxButton).
 */
public class CountingDownMinLayout extends FloatingDragLayout {

	private Context context = null;
	private TextView timeView = null;
	private int totalWidth = 0, totalHeight = 0;

	public CountingDownMinLayout(Context context) {
		super(context);
		this.context = context;
	}

	public void initial(int width, int height) {
		float unit = (float) (CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		if (unit <= 0)
			unit = 1;
		totalWidth = (int) (100 * unit);
		totalHeight = (int) (36 * unit);
		// Math.max keeps the slop at 1 or more: with a unit of 0.1, (int) 0.8 is 0, and
		// FloatingDragLayout would then never see a tap, since a distance is never below 0.
		touchSlop = Math.max(1, (int) (8 * unit));

		// The text is saved before removeAllViews drops the old label, so a rebuild after rotation
		// keeps the last time until the next tick.
		String text = timeView == null ? "" : timeView.getText().toString();
		removeAllViews();
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#F2F5F8"));
		background.setStroke((int) (2 * unit), Color.parseColor("#c9c9c9"));
		background.setCornerRadius(totalHeight / 2);
		setBackground(background);

		timeView = new TextView(context);
		timeView.setTextColor(Color.RED);
		timeView.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 18));
		timeView.setGravity(Gravity.CENTER);
		// On a first build there is no old label, so the time is taken from the full countdown if
		// that already exists.
		if (text.length() == 0 && Main.controller.countingDownLayout != null)
			text = Main.controller.countingDownLayout.getRemainTimeText();
		timeView.setText(text);
		addView(timeView, new RelativeLayout.LayoutParams(totalWidth, totalHeight));

		if (params == null) {
			params = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
			params.leftMargin = width - totalWidth - (int) (10 * unit);
			params.topMargin = height / 10;
		} else {
			params.width = totalWidth;
			params.height = totalHeight;
			// Example: a window at left 900 on a screen turned to width 800, with width 100, moves
			// to min(900, 700) = 700.
			params.leftMargin = Math.max(0, Math.min(params.leftMargin, width - totalWidth));
			params.topMargin = Math.max(0, Math.min(params.topMargin, height - totalHeight));
		}
		params.rightMargin = -2147483647;
		params.bottomMargin = -2147483647;
		setLayoutParams(params);
	}

	/**
	 * Called by CountingDownLayout every second.
	 */
	public void updateTimeText(String text) {
		if (timeView != null)
			timeView.setText(text);
	}

	public RelativeLayout.LayoutParams getCountingDownLayoutParams() {
		return params;
	}

	public void setCountingDownLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		// Only the position is copied, so this window keeps its own size; before initial there are
		// no params and nothing moves.
		if (params == null || layoutParams == null)
			return;
		params.leftMargin = layoutParams.leftMargin;
		params.topMargin = layoutParams.topMargin;
		setLayoutParams(params);
	}

	/** A tap (not a drag) restores the full countdown. */
	@Override
	protected void onTap() {
		if (Main.controller.clickFunction != null)
			Main.controller.clickFunction.CountingDownMaxButton();
	}
}
