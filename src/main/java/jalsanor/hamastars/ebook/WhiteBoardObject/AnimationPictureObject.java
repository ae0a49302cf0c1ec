package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.AnimationObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * An animated picture of the page (AnimationPictureObjectFormatter): the pictures of
 * XFileNameList shown one after another like a moving picture. What starts it is given by
 * PlayMode: "Auto" (when the page is shown, the default), "Click" (tapping it starts and stops
 * it), "Shake" (shaking the device; the page starts the gravity sensor for it), "Blow" (blowing
 * into the microphone; the page starts the microphone for it) or "Group" (tapping an object of
 * the group GroupIdentifier). The page's play command ("Play") starts every animated picture.
 * AutoplayInterval is the time of one picture in milliseconds (default 100); Looping "0" or
 * "false" plays the pictures once, otherwise they repeat until the animation is stopped.
 * Without XFileNameList it shows XFileName and does not move.
 */
public class AnimationPictureObject extends RectangleObject implements AnimationObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "AnimationPictureObject";

	private ImageView pictureImage;
	protected ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	protected int currentFrame = 0;
	private boolean isPlaying = false;
	private final String defaultPlayMode;
	private final int defaultInterval;
	private String playMode;
	private int interval;
	private boolean looping = true;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops a run that was already under way when halt cleared isPlaying.
			if (!isPlaying)
				return;
			int next = currentFrame + 1;
			// With 3 pictures the order is 0, 1, 2, 0, 1, ...; without looping it ends on picture
			// 2, which stays shown.
			if (next >= frames.size()) {
				if (!looping) {
					isPlaying = false;
					return;
				}
				next = 0;
			}
			showFrame(next);
			// Each picture stays interval ms; 100 ms gives 10 pictures a second.
			handler.postDelayed(this, interval);
		}
	};

	public AnimationPictureObject(Context context)
	{
		this(context, "Auto", 100);
	}

	/**
	 * For a picture of other defaults: the PlayMode and AutoplayInterval taken when the book gives
	 * none.
	 */
	protected AnimationPictureObject(Context context, String defaultPlayMode, int defaultInterval)
	{
		super(context);
		this.defaultPlayMode = playMode = defaultPlayMode;
		this.defaultInterval = interval = defaultInterval;
		pictureImage = new ImageView(context);
		pictureImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(pictureImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		playMode = getString("PlayMode", defaultPlayMode);
		try {
			// At least 10 ms: "5" becomes 10. A non-number keeps the interval already set, the
			// default on first call.
			interval = Math.max(10, Integer.parseInt(getString("AutoplayInterval", String.valueOf(defaultInterval)).trim()));
		} catch (NumberFormatException e) {
		}
		looping = isLooping(getString("Looping", null));
		// These flags tell the page to start the gravity sensor or the microphone for this
		// picture.
		needSenser = playMode.equals("Shake");
		needMicrophone = playMode.equals("Blow");

		Object list = attributeDictionary.get("XFileNameList");
		// Entries that are not maps, have no XFileName or fail to load are skipped, so frames can
		// be shorter than the list.
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				if (item instanceof Map && ((Map<?, ?>) item).get("XFileName") != null) {
					Bitmap frame = Main.loader.LoadImage(((Map<?, ?>) item).get("XFileName").toString());
					if (frame != null)
						frames.add(frame);
				}
			}
		}
		// XFileName is used only when no picture of the list could be loaded.
		if (frames.isEmpty() && !getString("XFileName", "").equals("")) {
			Bitmap picture = Main.loader.LoadImage(getString("XFileName", ""));
			if (picture != null)
				frames.add(picture);
		}
		// Without any picture the ImageView stays empty and play does nothing.
		if (!frames.isEmpty())
			showFrame(0);
	}

	/**
	 * Whether the pictures repeat, from the book's Looping (null when it gives none): they do
	 * unless it is "0" or "false".
	 */
	protected boolean isLooping(String loop)
	{
		return loop == null || !(loop.equals("0") || loop.equalsIgnoreCase("false"));
	}

	protected void showFrame(int index)
	{
		currentFrame = index;
		pictureImage.setImageBitmap(frames.get(index));
	}

	/**
	 * The pictures cover the rectangle; the book's Brush and border are the editor's frame colours.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
	}

	private void play()
	{
		// Fewer than two pictures have nothing to move; isPlaying stays false.
		if (frames.size() < 2)
			return;
		// Removed first, so starting again while playing does not run two chains at double speed.
		handler.removeCallbacks(frameRunnable);
		isPlaying = true;
		showFrame(0);
		handler.postDelayed(frameRunnable, interval);
	}

	@Override
	public void startAnimation(String mode)
	{
		// "Play" starts the picture whatever its PlayMode.
		if (mode.equals("Play") || mode.equals(playMode))
			play();
	}

	@Override
	public void startGroupAnimation(String groupTag)
	{
		if (playMode.equals("Group") && getString("GroupIdentifier", "").equals(groupTag))
			play();
	}

	/**
	 * Stops the pictures where they are.
	 */
	protected void halt()
	{
		isPlaying = false;
		handler.removeCallbacks(frameRunnable);
	}

	@Override
	public void stopAnimation()
	{
		halt();
		// Unlike halt, stopping goes back to the first picture.
		if (!frames.isEmpty())
			showFrame(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false lets the touch go on to the page.
		if (GlobalSetting.isEditBook || !playMode.equals("Click") || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A picture that ended without looping has isPlaying false, so the next tap plays it
			// again from the start.
			if (isPlaying)
				stopAnimation();
			else
				play();
		}
		// True also for ACTION_DOWN, otherwise Android would not deliver the ACTION_UP.
		return true;
	}

	@Override
	public void release()
	{
		halt();
		// Cleared before recycling, so the view never draws a recycled bitmap.
		pictureImage.setImageDrawable(null);
		for (Bitmap frame : frames)
			frame.recycle();
		// With no pictures left a later start does nothing.
		frames.clear();
	}
}
