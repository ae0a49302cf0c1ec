package jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll;

import android.content.Context;

import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * The looping picture scroll (Looping "true"): the strip goes round without end, and while the
 * page is shown it moves by itself, one step every PlayingInterval milliseconds (ActionObject).
 * The finger can still move it; it moves on by itself when the finger lets go.
 */
public class PictureScrollLoopingObject extends PictureScrollObjectBase implements ActionObject
{
	private boolean isRunning = false;

	public PictureScrollLoopingObject(Context context)
	{
		super(context);
	}

	@Override
	protected PictureScrollObjectBase newInstance(Context context)
	{
		return new PictureScrollLoopingObject(context);
	}

	@Override
	protected boolean wrapsAround()
	{
		return true;
	}

	@Override
	public void startAction()
	{
		isRunning = true;
		// Pending steps are removed first so that a second startAction cannot start a second chain
		// of steps, which would double the speed.
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1, playingInterval);
	}

	@Override
	public void stopAction()
	{
		isRunning = false;
		stopScrolling();
	}

	/**
	 * One step of about one pixel of the screen's density.
	 */
	@Override
	protected void autoScrollStep()
	{
		if (!isRunning)
			return;
		// The step is never below one pixel, even where the density ratio is under 1.
		// setScrollOffset wraps it past the strip's end.
		setScrollOffset(getScrollOffset() + Math.max(1f, CheckDeviceLayout.scaledRatioByDpi()));
		mHandler.sendEmptyMessageDelayed(1, playingInterval);
	}

	/**
	 * After the finger (or a fling) has moved the strip, it goes on moving by itself.
	 */
	@Override
	protected void onScrollFinished()
	{
		super.onScrollFinished();
		// A touch-down removes the queued step through stopScrolling, so the chain is restarted
		// here. hasMessages keeps a step that is still queued from gaining a twin.
		if (isRunning && !mHandler.hasMessages(1))
			mHandler.sendEmptyMessageDelayed(1, playingInterval);
	}

	@Override
	public void release()
	{
		isRunning = false;
		super.release();
	}
}
