package jalsanor.hamastars.ebook.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short message shown as a Toast as soon as the object is created. It may be created on any
 * thread; the Toast itself is always shown on the main thread.
 */
public class ToastMsg {

	// Toast only knows a short (about 2 s) and a long (about 3.5 s) duration.
	private static final double SHORT_DURATION_SECONDS = 2.0;

	private final Context context;
	private final String message;
	private final int textSize;
	private final double seconds;

	/**
	 * Shows the message with the platform's own Toast look for the short duration.
	 */
	public ToastMsg(Context context, String message) {
		this(context, message, 0, SHORT_DURATION_SECONDS);
	}

	/**
	 * Shows the message with the given text size (sp) for the short duration.
	 */
	public ToastMsg(Context context, String message, int textSize) {
		this(context, message, textSize, SHORT_DURATION_SECONDS);
	}

	/**
	 * Shows the message with the given text size (sp; 0 keeps the platform look) for the given
	 * number of seconds. Times up to the short duration use the short Toast and are cut off after
	 * the given time; longer times use the long Toast.
	 */
	public ToastMsg(Context context, String message, int textSize, double seconds) {
		// The application context is kept when there is one, so a Toast posted after an Activity
		// ends does not hold that Activity; otherwise the given context is used.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Messages looked up in the string table can be missing; they are shown as empty text.
		this.message = message == null ? "" : message;
		this.textSize = textSize;
		this.seconds = seconds;

		// A Toast has to be created and shown on a Looper thread. From any other thread the show
		// is posted to the main thread and runs after this constructor returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
		}
	}

	private void show() {
		// Exactly 2.0 s still counts as short. For example, 3 s uses LENGTH_LONG and is not cut
		// off.
		int duration = seconds > SHORT_DURATION_SECONDS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		final Toast toast;
		// A positive size builds a custom text view. Zero or a negative size keeps the makeText
		// look.
		if (textSize > 0) {
			toast = new Toast(context);
			toast.setView(createTextView());
			toast.setDuration(duration);
			// The toast sits 64 dp above the bottom edge, converted to pixels for this display.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics()));
		} else {
			toast = Toast.makeText(context, message, duration);
		}
		toast.show();

		// Only times strictly between 0 and 2 s are cut short. For example, 0.5 s cancels after
		// 500 ms. Zero or a negative time shows the full short Toast.
		if (seconds > 0 && seconds < SHORT_DURATION_SECONDS) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			}, (long) (seconds * 1000));
		}
	}

	private TextView createTextView() {
		float density = context.getResources().getDisplayMetrics().density;
		TextView textView = new TextView(context);
		textView.setText(message);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		int padding = (int) (12 * density);
		textView.setPadding(padding * 2, padding, padding * 2, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xCC333333);
		background.setCornerRadius(16 * density);
		textView.setBackground(background);
		return textView;
	}
}
