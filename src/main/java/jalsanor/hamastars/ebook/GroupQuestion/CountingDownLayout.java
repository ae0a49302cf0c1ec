package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * Floating, draggable countdown of a timed exam. allTimeSeconds is the exam's time; the first
 * initial with a positive time starts the exam (GroupExamHandle.startExam) and the countdown, and
 * when it reaches zero the exam ends (GroupExamHandle.finishExam). The hide button in the top
 * right corner swaps it for CountingDownMinLayout (ClickFunction.CountingDownMinButton), which
 * shows the same remaining time. initial may be called again (device rotation) to lay the window
 * out for a new screen size; the time goes on.
 */
public class CountingDownLayout extends FloatingDragLayout {

	private final String DEV = "CountingDownLayout";

	private Context context = null;

	/** Length of the exam in seconds; 0 means the exam has no time limit. */
	public int allTimeSeconds = 0;

	private int remainSeconds = 0;
	private boolean isStarted = false;
	private boolean isRunning = false;
	private Handler timerHandler = new Handler(Looper.getMainLooper());

	private TextView titleView = null;
	private TextView timeView = null;
	private ImageView minIcon = null;
	private int totalWidth = 0, totalHeight = 0;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// stopTimer clears isRunning, so a tick that is already posted ends here without
			// counting.
			if (!isRunning)
				return;
			// The time is decremented before the test, so 90 seconds ends on the 90th tick, about
			// 90 s after the start.
			remainSeconds--;
			updateTimeText();
			if (remainSeconds <= 0) {
				isRunning = false;
				Log.d(DEV, "time is up");
				// This is called only once per countdown, because isRunning is cleared first.
				// finishExam itself also ignores a second call.
				GroupExamHandle.finishExam(context);
			} else {
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	public CountingDownLayout(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Builds the window for a screen of width x height, at the top right corner the first time and
	 * where the user has dragged it afterwards, and starts the countdown the first time.
	 */
	public void initial(int width, int height) {
		// The unit is the dpi ratio / 10 × device size. A non-positive result falls back to 1, so
		// the window never collapses to zero size.
		float unit = (float) (CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		if (unit <= 0)
			unit = 1;
		totalWidth = (int) (180 * unit);
		totalHeight = (int) (70 * unit);

		// initial runs again on rotation, so the old children are removed before they are rebuilt.
		removeAllViews();
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#F2F5F8"));
		background.setStroke((int) (2 * unit), Color.parseColor("#c9c9c9"));
		background.setCornerRadius(8 * unit);
		setBackground(background);

		titleView = new TextView(context);
		titleView.setText(Utility.getString("examRemainTime", "剩餘時間"));
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 16));
		titleView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(totalWidth, (int) (28 * unit));
		addView(titleView, titleParams);

		timeView = new TextView(context);
		timeView.setTextColor(Color.RED);
		timeView.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 24));
		timeView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(totalWidth, totalHeight - (int) (28 * unit));
		timeParams.topMargin = (int) (28 * unit);
		addView(timeView, timeParams);

		minIcon = new ImageView(context);
		minIcon.setImageBitmap(LoadAssetsImage.loadBitmap("reviseViewHideButton.png"));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (24 * unit), (int) (24 * unit));
		iconParams.leftMargin = totalWidth - (int) (26 * unit);
		iconParams.topMargin = (int) (2 * unit);
		if (Main.controller.clickFunction != null)
			minIcon.setOnClickListener(Main.controller.clickFunction.CountingDownMinButton);
		addView(minIcon, iconParams);

		// params is null only on the first build. Later builds keep the dragged position.
		if (params == null) {
			params = new RelativeLayout.LayoutParams(totalWidth, totalHeight);
			params.leftMargin = width - totalWidth - (int) (10 * unit);
			params.topMargin = height / 10;
		} else {
			params.width = totalWidth;
			params.height = totalHeight;
			// A window dragged out of the new screen is put back into it.
			params.leftMargin = Math.max(0, Math.min(params.leftMargin, width - totalWidth));
			params.topMargin = Math.max(0, Math.min(params.topMargin, height - totalHeight));
		}
		// Huge negative right and bottom margins stop the parent RelativeLayout from shrinking the
		// window when its left and top margins push it toward the right or bottom edge.
		params.rightMargin = -2147483647;
		params.bottomMargin = -2147483647;
		setLayoutParams(params);

		// isStarted makes a rebuild leave the running time alone. Starting again would also call
		// startExam, which wipes the recorded answers. A limit of 0 never starts a countdown.
		if (!isStarted && allTimeSeconds > 0)
			startTimer();
		updateTimeText();
	}

	private void startTimer() {
		isStarted = true;
		isRunning = true;
		remainSeconds = allTimeSeconds;
		GroupExamHandle.startExam();
		// The first second is taken off one second after the start.
		timerHandler.postDelayed(tick, 1000);
	}

	/**
	 * Stops the countdown where it is (exam finished or book closed).
	 */
	public void stopTimer() {
		isRunning = false;
		timerHandler.removeCallbacks(tick);
	}

	public RelativeLayout.LayoutParams getCountingDownLayoutParams() {
		return params;
	}

	/**
	 * Takes the place of the other form of the countdown: the window moves to where the
	 * minimised one was.
	 */
	public void setCountingDownLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		if (params == null || layoutParams == null)
			return;
		params.leftMargin = layoutParams.leftMargin;
		params.topMargin = layoutParams.topMargin;
		setLayoutParams(params);
	}

	/**
	 * Remaining time as h:mm:ss.
	 */
	public String getRemainTimeText() {
		// Before the start, the full exam time is shown. Negative values show as 0. For example,
		// 3725 s gives "1:02:05".
		int seconds = Math.max(0, isStarted ? remainSeconds : allTimeSeconds);
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	private void updateTimeText() {
		if (timeView != null)
			timeView.setText(getRemainTimeText());
		// The minimised form is updated on every tick even while hidden, so it shows the right
		// time as soon as it is swapped in.
		if (Main.controller.countingDownMinLayout != null)
			Main.controller.countingDownMinLayout.updateTimeText(getRemainTimeText());
	}
}
