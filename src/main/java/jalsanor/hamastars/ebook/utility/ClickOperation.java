package jalsanor.hamastars.ebook.utility;

import android.view.View;
import android.widget.ImageView;

/**
 * Shows the click highlight (assets clickhighlight.png) of hotspots and pages. The highlight is
 * an ImageView laid over the touched area; these methods only change its visibility and alpha,
 * the caller places it.
 */
public class ClickOperation {

	// Durations in milliseconds.
	private static final long FLASH_IN_DURATION = 150;
	private static final long FLASH_OUT_DURATION = 350;
	private static final long HIDE_DURATION = 200;

	/**
	 * Shows the highlight at full strength while a finger is down. A fade-out still running from
	 * an earlier hideHighLight is cancelled, so it cannot hide the highlight again.
	 */
	public static void showHighLight(ImageView highlightView) {
		highlightView.animate().cancel();
		highlightView.setAlpha(1f);
		highlightView.setVisibility(View.VISIBLE);
	}

	/**
	 * Fades the highlight out when the finger lifts and then removes it from the layout (GONE),
	 * the state the hotspots create it in.
	 */
	public static void hideHighLight(final ImageView highlightView) {
		// Cancelling a running flash or fade keeps its end action from running. So only the fade
		// started here can set the view to GONE.
		highlightView.animate().cancel();
		highlightView.animate().alpha(0f).setDuration(HIDE_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				highlightView.setVisibility(View.GONE);
			}
		}).start();
	}

	/**
	 * Flashes the highlight once: it fades in and out again where the page was tapped. The view
	 * stays VISIBLE at alpha 0 afterwards, ready for the next tap.
	 */
	public static void playClickHighLight(final ImageView highlightView) {
		highlightView.animate().cancel();
		highlightView.setVisibility(View.VISIBLE);
		// Starts from alpha 0 even when an earlier flash was cut off half-faded, so every flash
		// has the same strength.
		highlightView.setAlpha(0f);
		highlightView.animate().alpha(1f).setDuration(FLASH_IN_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				// This fade-out has no end action, which is why the view is never set to GONE by a
				// flash.
				highlightView.animate().alpha(0f).setDuration(FLASH_OUT_DURATION).start();
			}
		}).start();
	}
}
