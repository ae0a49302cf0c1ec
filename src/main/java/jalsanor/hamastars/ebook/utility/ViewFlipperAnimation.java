/*
 * Builds horizontal slide animations for view transitions, each measured in multiples of the
 * view's own width, lasting the caller's period in milliseconds and speeding up over the run
 * through an AccelerateInterpolator.
 */
package jalsanor.hamastars.ebook.utility;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewFlipperAnimation {
	public static Animation inFromRightAnimation(int period) {
		// Starts one full width to the right (+1.0) and ends at the view's resting place (0.0),
		// with no vertical move.
		Animation inFromRightAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, +1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		inFromRightAnim.setDuration(period);
		inFromRightAnim.setInterpolator(new AccelerateInterpolator());
		return inFromRightAnim;
	}
	public static Animation outToRightAnimation(int period) {
		// Moves from the resting place (0.0) to one full width to the left (-1.0), so the view
		// leaves towards the left.
		Animation outtoRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		outtoRight.setDuration(period);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
}
