package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;

/**
 * Base of the book's whiteboard objects that take part in the page's animation group. The
 * ImageSection finds an object by getIdentifier and lets it play one AnimationList of a set
 * (see AnimationList for the kinds of animation). Animations change only the view's alpha,
 * translation, rotation and scale, so the object's layout stays as the book placed it and
 * resetAnimation can put it back.
 */
public abstract class WhiteBoardObjectBase extends RelativeLayout {

	/** The object reacts to the microphone (blowing); the page starts the microphone for it. */
	public boolean needMicrophone = false;
	/** The object reacts to the gravity sensor; the page starts the sensor for it. */
	public boolean needSenser = false;

	// End values of an animation: alpha, translationX, translationY, rotation, scaleX, scaleY.
	private static final int ALPHA = 0, TRANSLATION_X = 1, TRANSLATION_Y = 2, ROTATION = 3, SCALE_X = 4, SCALE_Y = 5;

	private ObjectAnimator runningAnimator = null;
	private AnimationList runningList = null;
	private AnimationSet runningSet = null;
	private float[] runningTarget = null;
	private int runningEndVisibility = View.VISIBLE;

	// The view's state before its first animation, restored by resetAnimation.
	private boolean hasOriginalState = false;
	private float originalAlpha, originalTranslationX, originalTranslationY, originalRotation, originalScaleX, originalScaleY;
	private int originalVisibility;

	public WhiteBoardObjectBase(Context context) {
		super(context);
	}

	/**
	 * 取得識別字串(系統判斷)，動畫以此找出要播放的物件
	 */
	public abstract String getIdentifier();

	/**
	 * True while an animation started by playAnimationWithAnimationList is running.
	 */
	public boolean isAnimating() {
		return runningAnimator != null;
	}

	/**
	 * Plays the list as an animation that starts from the object's present state. touchPoint
	 * (in page coordinates) is given when the set plays from a click: a Move then brings the
	 * object's center to that point. When the last object of the set has finished, the page
	 * goes on with its next automatic set.
	 */
	public void playAnimationWithAnimationList(AnimationList animationList, Point touchPoint, final AnimationSet animationSet) {
		// A list still running on this object is cancelled first. Its set counts the object as
		// finished but does not go on, and the new list starts from wherever the old one stopped.
		stopRunningAnimation();
		// Only the state before the very first animation is kept. Later calls leave it alone until
		// resetAnimation clears it.
		keepOriginalState();
		animationList.setPlayedObject(this);

		final float[] target = getTargetState(animationList, touchPoint);
		final int endVisibility = getEndVisibility(animationList);
		// Duration is in seconds (default 1), so 0.5 gives 500 ms. Zero or a negative value jumps
		// straight to the end state.
		long duration = (long) (animationList.getFloat("Duration", 1f) * 1000f);

		if (animationSet != null)
			animationSet.objectStarted(this);
		// A FadeIn starts from transparent, even if the object was showing.
		if (animationList.getAnimationType().equals("FadeIn"))
			setAlpha(0f);
		// An object that is INVISIBLE, for instance after a FadeOut, must be shown to be seen
		// moving. The end visibility is applied only when the animation ends.
		setVisibility(View.VISIBLE);
		if (duration <= 0) {
			applyState(target, endVisibility);
			// The set's other objects are started in the same pass of the page; it counts as
			// finished only after that pass.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					finishSet(animationSet, true);
				}
			});
			return;
		}

		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofFloat(View.ALPHA, target[ALPHA]),
				PropertyValuesHolder.ofFloat(View.TRANSLATION_X, target[TRANSLATION_X]),
				PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, target[TRANSLATION_Y]),
				PropertyValuesHolder.ofFloat(View.ROTATION, target[ROTATION]),
				PropertyValuesHolder.ofFloat(View.SCALE_X, target[SCALE_X]),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, target[SCALE_Y]));
		animator.setDuration(duration);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			// ObjectAnimator.cancel calls onAnimationCancel and then onAnimationEnd. This flag
			// keeps a cancelled run from being finished a second time.
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A stopped animation has already been cleaned up by stopRunningAnimation.
				if (cancelled || runningAnimator != animator)
					return;
				setVisibility(endVisibility);
				clearRunning();
				finishSet(animationSet, true);
			}
		});
		// These are kept so that playAnimationWithAnimationListImmediateToFinal can jump to this
		// run's own target. They also let the end listener tell its run from a later one.
		runningAnimator = animator;
		runningList = animationList;
		runningSet = animationSet;
		runningTarget = target;
		runningEndVisibility = endVisibility;
		animator.start();
	}

	/**
	 * Shows the list's end state at once, without animation (a skipped set, or a set that must
	 * be finished before the next one starts). If this list is running, it jumps to its end.
	 */
	public void playAnimationWithAnimationListImmediateToFinal(AnimationList animationList) {
		float[] target;
		int endVisibility;
		// A running list keeps the target it computed at its start. Recomputing it from the
		// half-way state would add a relative Move or Rotate a second time.
		if (runningAnimator != null && runningList == animationList) {
			target = runningTarget;
			endVisibility = runningEndVisibility;
			stopRunningAnimation();
		} else {
			stopRunningAnimation();
			target = getTargetState(animationList, null);
			endVisibility = getEndVisibility(animationList);
		}
		keepOriginalState();
		animationList.setPlayedObject(this);
		applyState(target, endVisibility);
	}

	/**
	 * Stops a running animation and puts the object back to its state before the first
	 * animation.
	 */
	public void resetAnimation() {
		stopRunningAnimation();
		if (hasOriginalState) {
			setAlpha(originalAlpha);
			setTranslationX(originalTranslationX);
			setTranslationY(originalTranslationY);
			setRotation(originalRotation);
			setScaleX(originalScaleX);
			setScaleY(originalScaleY);
			setVisibility(originalVisibility);
			// Cleared so that the next first animation records the object's state afresh.
			hasOriginalState = false;
		}
	}

	private void keepOriginalState() {
		if (hasOriginalState)
			return;
		originalAlpha = getAlpha();
		originalTranslationX = getTranslationX();
		originalTranslationY = getTranslationY();
		originalRotation = getRotation();
		originalScaleX = getScaleX();
		originalScaleY = getScaleY();
		originalVisibility = getVisibility();
		hasOriginalState = true;
	}

	/**
	 * The values the list ends with, counted from the present state.
	 */
	private float[] getTargetState(AnimationList animationList, Point touchPoint) {
		// FadeIn, FadeOut, Scale and a Move to a tap set absolute values. A Move without a tap and
		// Rotate add to the present values, so two Rotates of Angle 90 end at 180.
		float[] target = new float[] { getAlpha(), getTranslationX(), getTranslationY(), getRotation(), getScaleX(), getScaleY() };
		String type = animationList.getAnimationType();
		if (type.equals("FadeIn")) {
			target[ALPHA] = 1f;
		} else if (type.equals("FadeOut")) {
			target[ALPHA] = 0f;
		} else if (type.equals("Move")) {
			// Handler messages without a tap carry the point (0,0).
			if (touchPoint != null && (touchPoint.x != 0 || touchPoint.y != 0)) {
				// getLeft/getTop do not include the translation, so this is absolute. Left 100,
				// width 200 and a tap at x 300 give translationX 100.
				target[TRANSLATION_X] = touchPoint.x - (getLeft() + getWidth() / 2f);
				target[TRANSLATION_Y] = touchPoint.y - (getTop() + getHeight() / 2f);
			} else {
				int pageWidth = 0;
				int pageHeight = 0;
				if (getParent() instanceof View) {
					pageWidth = ((View) getParent()).getWidth();
					pageHeight = ((View) getParent()).getHeight();
				}
				// MoveX and MoveY are parts of the parent's size: MoveX 0.25 on an 800-wide page
				// adds 200. Without a parent view nothing moves.
				target[TRANSLATION_X] += animationList.getFloat("MoveX", 0f) * pageWidth;
				target[TRANSLATION_Y] += animationList.getFloat("MoveY", 0f) * pageHeight;
			}
		} else if (type.equals("Rotate")) {
			target[ROTATION] += animationList.getFloat("Angle", 0f);
		} else if (type.equals("Scale")) {
			float scale = animationList.getFloat("Scale", 1f);
			target[SCALE_X] = scale;
			target[SCALE_Y] = scale;
		}
		return target;
	}

	/**
	 * A faded-out object is made INVISIBLE so that it no longer takes touches.
	 */
	private int getEndVisibility(AnimationList animationList) {
		return animationList.getAnimationType().equals("FadeOut") ? View.INVISIBLE : View.VISIBLE;
	}

	private void applyState(float[] state, int visibility) {
		setAlpha(state[ALPHA]);
		setTranslationX(state[TRANSLATION_X]);
		setTranslationY(state[TRANSLATION_Y]);
		setRotation(state[ROTATION]);
		setScaleX(state[SCALE_X]);
		setScaleY(state[SCALE_Y]);
		setVisibility(visibility);
	}

	/**
	 * Cancels the running animation where it is; its set counts the object as finished but the
	 * page does not go on to its next set.
	 */
	private void stopRunningAnimation() {
		if (runningAnimator == null)
			return;
		// The fields are cleared before cancel(), so the end listener sees another animator and
		// does nothing.
		ObjectAnimator animator = runningAnimator;
		AnimationSet animationSet = runningSet;
		clearRunning();
		animator.cancel();
		finishSet(animationSet, false);
	}

	private void clearRunning() {
		runningAnimator = null;
		runningList = null;
		runningSet = null;
		runningTarget = null;
	}

	/**
	 * When this was the set's last running object and it ended by itself, the page's next
	 * automatic set may start now (the next step of the sequence, a set that waited for this one,
	 * or another round of a repeated set).
	 */
	private void finishSet(AnimationSet animationSet, boolean goOn) {
		if (animationSet == null)
			return;
		// objectFinished is called even when the page must not go on, so that the set's count
		// stays right.
		if (animationSet.objectFinished(this) && goOn && getParent() instanceof ImageSection) {
			((ImageSection) getParent()).autoPlayAnimation();
		}
	}
}
