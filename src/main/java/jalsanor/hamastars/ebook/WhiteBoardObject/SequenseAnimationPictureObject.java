package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.view.MotionEvent;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A picture that goes through a sequence of pictures step by step
 * (SequenseAnimationPictureObjectFormatter): each tap shows the next picture of XFileNameList.
 * After the last picture a tap starts again from the first. The page's play command ("Play"),
 * or the trigger named by PlayMode ("Auto", "Shake", "Blow", "Group" with GroupIdentifier), shows
 * the whole sequence by itself, one picture every AutoplayInterval milliseconds (default 500),
 * once, or round after round with Looping "1" or "true" until a tap or the page stops it;
 * stopping the animation goes back to the first picture.
 */
public class SequenseAnimationPictureObject extends AnimationPictureObject
{
	final String DEV = "SequenseAnimationPictureObject";

	public SequenseAnimationPictureObject(Context context)
	{
		super(context, "", 500);
	}

	/**
	 * The sequence repeats only with Looping "1" or "true".
	 */
	@Override
	protected boolean isLooping(String loop)
	{
		return loop != null && (loop.equals("1") || loop.equalsIgnoreCase("true"));
	}

	/**
	 * One step: the next picture, or the first one again after the last.
	 */
	private void nextStep()
	{
		// With fewer than two pictures there is nothing to step through.
		if (frames.size() < 2)
			return;
		if (currentFrame + 1 < frames.size())
			showFrame(currentFrame + 1);
		else
			showFrame(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves the touch to the views below while editing, during another touch
		// mode, or when there is a single picture.
		if (GlobalSetting.isEditBook || frames.size() < 2 || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Halting first lets a tap end a running automatic sequence before it takes one step.
			halt();
			nextStep();
		}
		// ACTION_DOWN must be consumed, or ACTION_UP never arrives.
		return true;
	}
}
