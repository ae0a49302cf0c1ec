/*
 * Shows a draggable timer dialog where the user types hours, minutes and seconds, then counts down
 * from that value, or up from zero when all three are zero. A background thread ticks once a
 * second, changes the shared hour/minutes/seconds fields while holding the view's monitor, and
 * posts messages to a main-thread Handler. That Handler either redraws the three fields or resets
 * the timer once a countdown goes below zero. The start button moves through start, pause and
 * resume, and reset and hide stop the worker and rewind the alert sound. With eleven seconds left
 * in a countdown a sound asset plays, and it is paused and resumed along with the timer.
 */
package jalsanor.hamastars.ebook.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * Timer with start, reset and stop function.
 * @see BasicDialogView
 */
public class TimerView extends RelativeLayout implements GestureDetector.OnGestureListener {
	/**
	 * Log tag passed to DebugMessage when the alert sound cannot be loaded.
	 */
	private final String TAG = "TimerView";
	private Context context = null;
	private TimerView timerView = null;
	private BasicDialogView dialogView = null;
	private LinearLayout contentLayout = null;
	private InputView inputView = null;
	private CustomEditText hourEditText = null;
	private TextView comma1 = null;
	private CustomEditText minutesEditText = null;
	private TextView comma2 = null;
	private CustomEditText secondsEditText = null;
	private ColorButton startButton = null;
	private ColorButton resetButton = null;
	private AlertDialog.Builder errorAlert = null;

	/**
	 * Two scale factors: index 0 multiplies text sizes, index 1 multiplies pixel widths, heights
	 * and margins.
	 */
	private float[] scaleRatio = null;
	/**
	 * Unscaled base sizes; setSize multiplies each by scaleRatio before use.
	 */
	private float textSize = 20; //Edit/Comma text size
	private int buttonWidth = 70;
	private int buttonHeight = 40;
	private int editTextWidth = 50;
	private int margin = 5;

	/**
	 * One runnable instance is reused; each start click wraps it in a fresh Thread stored in
	 * timerThread.
	 */
	private TimerRunnable timerRunnable = null;
	private Thread timerThread = null;
	/**
	 * True from a valid start until reset; the worker loop and the Handler both check it to stop
	 * work after a reset.
	 */
	private volatile boolean isCounting = false;
	private volatile boolean isPause = false;
	/**
	 * Chosen at start: false (count down) when any field is above zero, true (count up) when all
	 * are zero.
	 */
	private boolean isIncreasing = true;
	/**
	 * Written by the click handler before the thread starts and by the worker on each tick, under
	 * the TimerView monitor; the Handler reads them to redraw.
	 */
	private int hour = 0;
	private int minutes = 0;
	private int seconds = 0;

	/**
	 * Created lazily on the worker thread the first time the eleven-second alert fires, then kept
	 * for later runs.
	 */
	private volatile MediaPlayer mediaPlayer = null;
	/**
	 * Set only when the worker paused playback, so resuming restarts the player only in that case.
	 */
	private boolean playerIsPause = false;

	private GestureDetector gestureDetector = null;
	/**
	 * Last raw touch position; each move shifts the margins by the difference from it.
	 */
	private float lastX;
	private float lastY;
	private PointF start = new PointF();
	/**
	 * The same object set as this view's layout params, so changing its margins moves the view on
	 * requestLayout.
	 */
	private RelativeLayout.LayoutParams layoutParams = null;
	private RelativeLayout.LayoutParams previousLayoutParams = null;

	@SuppressLint("HandlerLeak")
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0: {
					// The isCounting check drops a tick queued just before reset, so it cannot
					// overwrite the "00" fields reset wrote.
					if(isCounting) synchronized(TimerView.this) {
						if(hour < 100)
							hourEditText.setText(String.format(Locale.TAIWAN, "%02d", hour));
						else
							hourEditText.setText("" + hour);

						minutesEditText.setText(String.format(Locale.TAIWAN, "%02d", minutes));
						secondsEditText.setText(String.format(Locale.TAIWAN, "%02d", seconds));
					}
				} break;

				case 1: {
					reset();
				} break;
			}
		}
	};

	/**
	 * Initial TimerView.
	 * @param context The context of app.
	 */
	public TimerView(Context context) {
		super(context);

		this.context = context;
		this.timerView = this;
		// Provisional ratio so the field is set before build; setSize in build replaces it with
		// one based on the dialog size.
		scaleRatio = CheckDeviceLayout.scaledRatioOfView(1, 1, Config.ScreenWidth, Config.ScreenHeight);
		this.errorAlert = new AlertDialog.Builder(context);
		// A null listener means the button only dismisses the alert.
		this.errorAlert.setNegativeButton("確定", null);
		this.timerRunnable = new TimerRunnable();

		build();

		previousLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.gestureDetector = new GestureDetector(context, this);

		// Measuring with unspecified specs gives the natural size used for centring, e.g. screen
		// width 1080 and view width 400 give a left margin of 340.
		measure(0, 0);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = (Config.ScreenHeight - getMeasuredHeight()) / 2;
		layoutParams.leftMargin = (Config.ScreenWidth - getMeasuredWidth()) / 2;
		setLayoutParams(layoutParams);
	}

	/**
	 * Build the whole view of TimerView.
	 */
	public void build() {
		dialogView = new BasicDialogView(context);
		dialogView.setTitle("計時器");
		this.addView(dialogView);
		dialogView.setBackgroundColor(Color.TRANSPARENT);
		dialogView.setOnTouchListener(null);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialogView.getContent().addView(contentLayout, baseParams);

		inputView = new InputView(context);
		contentLayout.addView(inputView);

		hourEditText = new CustomEditText(context);
		hourEditText.setBackgroundColor(Color.TRANSPARENT);
		hourEditText.setGravity(Gravity.CENTER);
		hourEditText.setTextColor(Color.BLACK);
		hourEditText.setText("00");
		inputView.baseLayout.addView(hourEditText);

		comma1 = new TextView(context);
		comma1.setGravity(Gravity.CENTER);
		comma1.setTextColor(Color.BLACK);
		comma1.setText(":");
		inputView.baseLayout.addView(comma1);

		minutesEditText = new CustomEditText(context);
		minutesEditText.setBackgroundColor(Color.TRANSPARENT);
		minutesEditText.setGravity(Gravity.CENTER);
		minutesEditText.setTextColor(Color.BLACK);
		minutesEditText.setText("00");
		inputView.baseLayout.addView(minutesEditText);

		comma2 = new TextView(context);
		comma2.setGravity(Gravity.CENTER);
		comma2.setTextColor(Color.BLACK);
		comma2.setText(":");
		inputView.baseLayout.addView(comma2);

		secondsEditText = new CustomEditText(context);
		secondsEditText.setBackgroundColor(Color.TRANSPARENT);
		secondsEditText.setGravity(Gravity.CENTER);
		secondsEditText.setTextColor(Color.BLACK);
		secondsEditText.setText("00");
		inputView.baseLayout.addView(secondsEditText);

		// The frame centres the row of buttons horizontally under the input box.
		FrameLayout frameLayout = new FrameLayout(context);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout.addView(frameLayout, frameParams);

		LinearLayout buttonLayout = new LinearLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		frameLayout.addView(buttonLayout, layoutParams);

		startButton = new ColorButton(context, Color.parseColor("#26CA57"), "開始");
		// Unscaled button size; setSize later swaps in scaled params.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		startButton.setLayoutParams(buttonParams);
		buttonLayout.addView(startButton);

		resetButton = new ColorButton(context, Color.BLACK, "重設");
		buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		resetButton.setLayoutParams(buttonParams);
		buttonLayout.addView(resetButton);

		// The dialog's unscaled size is computed first, because setSize derives the scale ratio
		// from getDialogWidth and getDialogHeight.
		dialogView.calculateNonScaledSize();
		setSize();

		startButton.setOnClickListener(new View.OnClickListener() {
			// One button with three states: resume when paused, pause when counting, otherwise
			// validate the fields and start a new run.
			@Override
			public void onClick(View view) {
				// On resume the worker continues ticking once isPause is false; the sound restarts
				// only if the worker had paused it.
				if(isPause) {
					isPause = false;
					startButton.setText("暫停");
					startButton.setColor(Color.parseColor("#D32F2F"));
					synchronized(TimerView.this) {
						if(mediaPlayer != null && playerIsPause)
							mediaPlayer.start();

						playerIsPause = false;
					}

				} else if(isCounting) {
					// Only the flag changes here; the worker stops ticking and pauses any playing
					// sound itself.
					isPause = true;
					startButton.setText("繼續");
					startButton.setColor(Color.parseColor("#D32F2F"));

				} else {
					/* Check the time format */
					isCounting = true;
					playerIsPause = false;
					// Fields are checked in order hours, minutes, seconds, and the first failure
					// shows an alert and skips the rest; parseInt throws on empty or non-numeric
					// text, which counts as a failure.
					boolean correct = true;

					try {
						hour = Integer.parseInt(hourEditText.getText().toString());
						if(hour < 0) {
							correct = false;
							showErrorAlert("錯誤", "時數字必須大於等於0");
						}
					} catch (Exception e) {
						correct = false;
						showErrorAlert("錯誤", "時數字有誤");
					}

					if(correct) {
						try {
							minutes = Integer.parseInt(minutesEditText.getText().toString());
							if(minutes < 0) {
								correct = false;
								showErrorAlert("錯誤", "分數字必須大於等於0");
							}
						} catch (Exception e) {
							correct = false;
							showErrorAlert("錯誤", "分數字有誤");
						}
					}

					if(correct) {
						try {
							seconds = Integer.parseInt(secondsEditText.getText().toString());
							if(seconds < 0) {
								correct = false;
								showErrorAlert("錯誤", "秒數字必須大於等於0");
							}
						} catch (Exception e) {
							correct = false;
							showErrorAlert("錯誤", "秒數字有誤");
						}
					}

					if(correct) {
						// Only values above 60 are carried upward, e.g. 125 seconds become 2
						// minutes 5 seconds before the fields are rewritten.
						if(seconds > 60) {
							minutes += (seconds / 60);
							seconds = seconds % 60;
						}

						if(minutes > 60) {
							hour += (minutes / 60);
							minutes = minutes % 60;
						}

						if(hour < 100)
							hourEditText.setText(String.format(Locale.TAIWAN, "%02d", hour));
						else
							hourEditText.setText(""+hour);

						minutesEditText.setText(String.format(Locale.TAIWAN, "%02d", minutes));
						secondsEditText.setText(String.format(Locale.TAIWAN, "%02d", seconds));

						if(seconds > 0 || minutes > 0 || hour > 0)
							isIncreasing = false;
						else
							isIncreasing = true;

						// Fields are locked while running so the counters cannot be edited under
						// the worker; reset unlocks them.
						hourEditText.setEnabled(false);
						minutesEditText.setEnabled(false);
						secondsEditText.setEnabled(false);

						// Storing the new thread under the monitor lets the worker's identity
						// check see it before its first tick.
						synchronized(TimerView.this) {
							timerThread = new Thread(timerRunnable);
							timerThread.start();
						}

						startButton.setText("暫停");
						startButton.setColor(Color.parseColor("#D32F2F"));
					} else {
						// Clearing the flag lets the next click validate again instead of being
						// treated as a pause.
						isCounting = false;
					}
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reset();
				// Stopping leaves the player unable to start until it is prepared again, so it is
				// re-prepared for the next alert.
				if(mediaPlayer != null) synchronized(TimerView.this) {
					try {
						mediaPlayer.stop();
						mediaPlayer.prepare();
					} catch (Exception e) {
					}
				}
			}
		});

		dialogView.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});
	}

	/**
	 * Set the layout params of component and send to them.
	 */
	public void setSize() {
		// The ratio is now based on the built dialog's width and height rather than the
		// placeholder 1×1 used in the constructor.
		scaleRatio = CheckDeviceLayout.scaledRatioOfView(dialogView.getDialogWidth(), dialogView.getDialogHeight(), Config.ScreenWidth, Config.ScreenHeight);

		hourEditText.setTextSize(textSize * scaleRatio[0]);
		// Edit fields are editTextWidth by 35 base units; the colons are 30 by 35.
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams((int) (editTextWidth * scaleRatio[1]), (int) (35 * scaleRatio[1]));
		hourEditText.setLayoutParams(editParams);

		comma1.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams commaParams = new LinearLayout.LayoutParams((int) (30 * scaleRatio[1]), (int) (35 * scaleRatio[1]));
		comma1.setLayoutParams(commaParams);

		minutesEditText.setTextSize(textSize * scaleRatio[0]);
		editParams = new LinearLayout.LayoutParams((int) (editTextWidth * scaleRatio[1]), (int) (35 * scaleRatio[1]));
		minutesEditText.setLayoutParams(editParams);

		comma2.setTextSize(textSize * scaleRatio[0]);
		commaParams = new LinearLayout.LayoutParams((int) (30 * scaleRatio[1]), (int) (35 * scaleRatio[1]));
		comma2.setLayoutParams(commaParams);

		secondsEditText.setTextSize(textSize * scaleRatio[0]);
		editParams = new LinearLayout.LayoutParams((int) (editTextWidth * scaleRatio[1]), (int) (35 * scaleRatio[1]));
		secondsEditText.setLayoutParams(editParams);

		// The input box is measured after its children are sized; its height is their height plus
		// 10 scaled units and its width is a fixed 250 scaled units.
		inputView.measure(0, 0);
		editParams = new LinearLayout.LayoutParams((int) (250 * scaleRatio[1]), inputView.getMeasuredHeight() + (int) (10 * scaleRatio[1]));
		editParams.bottomMargin = (int) (margin * scaleRatio[1]);
		inputView.setLayoutParams(editParams);
		// InputView.draw reads the layout params just set, so they must be assigned before this
		// call.
		inputView.draw();

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (buttonWidth * scaleRatio[1]), (int) (buttonHeight * scaleRatio[1]));
		buttonParams.rightMargin = (int) (5 * scaleRatio[1]);
		startButton.setLayoutParams(buttonParams);
		startButton.setTextSize(20 * scaleRatio[0]);
		startButton.setSize();

		buttonParams = new LinearLayout.LayoutParams((int) (buttonWidth * scaleRatio[1]), (int) (buttonHeight * scaleRatio[1]));
		resetButton.setLayoutParams(buttonParams);
		resetButton.setTextSize(20 * scaleRatio[0]);
		resetButton.setSize();

		// The dialog resizes last, after all its content has its final size.
		dialogView.setSize();
	}

	/**
	 * Show the TimerView in front and reset it.
	 */
	public void show() {
		// Reset on show, so each opening starts at 00:00:00 with the start button ready.
		this.setVisibility(VISIBLE);
		bringToFront();
		reset();
	}

	/**
	 * Hide the TimerView and reset it.
	 */
	public void hide() {
		// Reset stops the worker before hiding; the sound is then stopped and re-prepared as in
		// the reset button.
		reset();
		this.setVisibility(GONE);

		if(mediaPlayer != null) synchronized(TimerView.this) {
			try {
				mediaPlayer.stop();
				mediaPlayer.prepare();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reset the TimerView, include the Hour/Minutes/Seconds time.
	 */
	private void reset() {
		// Flags are cleared before the thread is interrupted, so the worker's loop and tick checks
		// see the stop at once.
		isCounting = false;
		isIncreasing = true;
		isPause = false;

		timerHandler.removeCallbacks(timerRunnable);
		// Clearing timerThread makes any older worker fail its identity check and exit without
		// another tick, even if a new run starts right away.
		synchronized(TimerView.this) {
			if(timerThread != null) {
				timerThread.interrupt();
				timerThread = null;
			}
		}

		hourEditText.setText("00");
		minutesEditText.setText("00");
		secondsEditText.setText("00");
		startButton.setText("開始");
		startButton.setColor(Color.parseColor("#4CAF50"));

		hourEditText.setEnabled(true);
		minutesEditText.setEnabled(true);
		secondsEditText.setEnabled(true);
	}

	/**
	 * The single builder is reused; each call sets the new text and shows a new dialog from it.
	 */
	private void showErrorAlert(String title, String message) {
		errorAlert.setTitle(title);
		errorAlert.setMessage(message);
		errorAlert.show();
	}

	/**
	 * Grey rounded outline behind the hour:minutes:seconds row; the RoundRectShape inset of 3
	 * scaled units leaves only a ring drawn.
	 */
	private class InputView extends RelativeLayout {
		private LinearLayout baseLayout = null;
		private ShapeDrawable shapeDrawable = null;
		private float shapeRadius = 6;

		/**
		 * Create the container contain the Hour:Minutes:Seconds time.
		 */
		public InputView(Context context) {
			super(context);

			baseLayout = new LinearLayout(context);
			baseLayout.setOrientation(LinearLayout.HORIZONTAL);
			baseLayout.setGravity(Gravity.CENTER_VERTICAL);
			LayoutParams baseParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			baseParams.addRule(CENTER_IN_PARENT);
			addView(baseLayout, baseParams);
			// Corner radius is scaled by the device density ratio so corners look the same across
			// screens.
			shapeRadius = shapeRadius * CheckDeviceLayout.scaledRatioByDpi();
			shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] {shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius}, new RectF(3*CheckDeviceLayout.scaledRatioByDpi(), 3*CheckDeviceLayout.scaledRatioByDpi(), 3*CheckDeviceLayout.scaledRatioByDpi(), 3*CheckDeviceLayout.scaledRatioByDpi()), new float[]{shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius}));
			shapeDrawable.getPaint().setColor(Color.LTGRAY);
		}

		private void draw() {
			measure(0, 0);
			// Bounds come from the layout params, not the measured size, so the outline matches
			// the size set in setSize.
			shapeDrawable.setBounds(0, 0, getLayoutParams().width, getLayoutParams().height);
			// Giving the layout a background makes the framework call onDraw, which a ViewGroup
			// otherwise skips.
			setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			shapeDrawable.draw(canvas);
		}
	}

	/**
	 * Label centred over a filled rounded rectangle whose colour setColor can change.
	 */
	private class ColorButton extends RelativeLayout {
		private TextView buttonText = null;
		private ShapeDrawable shapeDrawable = null;
		private float shapeRadius = 6;

		/**
		 * Create a button with rounded corner.
		 */
		public ColorButton(Context context, int color, String text) {
			super(context);
			buttonText = new TextView(context);
			buttonText.setGravity(Gravity.CENTER);
			buttonText.setTextColor(Color.WHITE);
			buttonText.setText(text);
			buttonText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			addView(buttonText);
			shapeRadius = shapeRadius * CheckDeviceLayout.scaledRatioByDpi();
			shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] {shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius}, null, null));
			shapeDrawable.getPaint().setColor(color);
			setSize();
		}

		public void setText(String text) {
			buttonText.setText(text);
			// Params are reset to fill the button so the new label stays centred.
			buttonText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		public void setTextSize(float textSize) {
			buttonText.setTextSize(textSize);
		}

		public void setColor(int color) {
			shapeDrawable.getPaint().setColor(color);
			// Re-running setSize invalidates the view so the new fill colour is redrawn.
			setSize();
		}

		public void setSize() {
			// The fill is sized from a fresh measurement of the button, then invalidate requests a
			// redraw.
			measure(0, 0);
			shapeDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			shapeDrawable.draw(canvas);
		}
	}

	/**
	 * Count the time in a new thread, and can pause it.
	 */
	private class TimerRunnable implements Runnable {
		@Override
		public void run() {
			// The loop ends once reset() clears isCounting or interrupts the thread. Interruption
			// during sleep is swallowed; the tick after it ends the loop unless this thread is
			// still the current timer thread and counting continues.
			while(!Thread.currentThread().isInterrupted() && isCounting) {
				if(!isPause) {
					try {
						// The one-second sleep sets the tick rate; an interrupt from reset ends it
						// early.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						//Do nothing
					}

					synchronized(TimerView.this) {
					// A worker that is no longer the current thread, or that outlives a reset,
					// leaves without touching the counters.
					if(!isCounting || timerThread != Thread.currentThread())
						break;

					if(isIncreasing)
						seconds += 1;
					else
						seconds -= 1;

					// Carry and borrow: counting up, 59 s plus 1 becomes 1 minute 0 s; counting
					// down from 00:01:00, seconds go to 59 and minutes to 0, giving 00:00:59.
					if(seconds >= 60) {
						minutes += (seconds / 60);
						seconds = seconds % 60;
					} else if(seconds < 0) {
						seconds = 59;
						minutes -= 1;
					}

					if(minutes >= 60) {
						hour += (minutes / 60);
						minutes = minutes % 60;
					} else if(minutes < 0) {
						minutes = 59;
						hour -= 1;
					}

					// With a countdown this fires when 00:00:11 is reached; the player is built
					// from the counting.mp3 asset on first use, then restarted each run.
					if(hour == 0 && minutes == 0 && seconds == 11 && !isIncreasing) {
						try {
							if (mediaPlayer == null) {
								mediaPlayer = new MediaPlayer();
								AssetFileDescriptor file = Config.assetManager.openFd("Resource" + File.separator + "counting.mp3");
								mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
								mediaPlayer.setVolume(1, 1);
								file.close();
								mediaPlayer.prepare();
							}
							mediaPlayer.start();
						} catch (IOException e) {
							DebugMessage.errorLog(TAG, "TimerRunnable", "IOException: " + e.toString());
						}
					}

					// hour goes negative only on the tick after 00:00:00 shows, e.g. 00:00:00
					// borrows to -1:59:59, so the Handler resets instead of redrawing.
					if(hour < 0)
						timerHandler.sendEmptyMessage(1);
					else
						timerHandler.sendEmptyMessage(0);
					}

				} else synchronized(TimerView.this) {
					// While paused the loop does not tick; it pauses a playing sound once and
					// records that it did so for resume.
					if(isPause && timerThread == Thread.currentThread() && mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playerIsPause = true;
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		// Page scrolling is turned off while the finger is down so dragging moves the timer rather
		// than the page.
		case MotionEvent.ACTION_DOWN:
			Main.ScrollView.setScrollEnable(false);
			start.set(event.getRawX(), event.getRawY());
			lastX = start.x;
			lastY = start.y;
			previousLayoutParams.leftMargin = layoutParams.leftMargin;
			previousLayoutParams.topMargin = layoutParams.topMargin;
			previousLayoutParams.width = layoutParams.width;
			previousLayoutParams.height = layoutParams.height;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Main.ScrollView.setScrollEnable(true);
			break;

		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used because the view itself moves; each move adds the
			// delta since the previous event to the margins.
			int disX = (int) (event.getRawX() - lastX);
			int disY = (int) (event.getRawY() - lastY);
			lastX = event.getRawX();
			lastY = event.getRawY();
			layoutParams.topMargin += disY;
			layoutParams.leftMargin += disX;
			this.requestLayout();

			break;
		}

		// gestureDetector is set in the constructor, so its result is returned; onDown returning
		// true keeps later moves coming to this view.
		if(gestureDetector != null)
			return gestureDetector.onTouchEvent(event);
		else
			return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
