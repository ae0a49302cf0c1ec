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
 * A picture that goes through a sequence of pictures step by step
 * (SequenseAnimationPictureObjectFormatter): each tap shows the next picture of XFileNameList.
 * After the last picture a tap starts again from the first. The page's play command ("Play"),
 * or the trigger named by PlayMode ("Auto", "Shake", "Blow", "Group" with GroupIdentifier), shows
 * the whole sequence by itself, one picture every AutoplayInterval milliseconds (default 500),
 * once, or round after round with Looping "1" or "true" until a tap or the page stops it;
 * stopping the animation goes back to the first picture.
 */
public class SequenseAnimationPictureObject extends RectangleObject implements AnimationObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "SequenseAnimationPictureObject";

	private ImageView pictureImage;
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private int currentFrame = 0;
	private boolean isPlaying = false;
	private boolean looping = false;
	private String playMode = "";
	private int interval = 500;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable stepRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isPlaying)
				return;
			if (currentFrame + 1 < frames.size()) {
				showFrame(currentFrame + 1);
			} else if (looping) {
				showFrame(0);
			} else {
				isPlaying = false;
				return;
			}
			handler.postDelayed(this, interval);
		}
	};

	public SequenseAnimationPictureObject(Context context)
	{
		super(context);
		pictureImage = new ImageView(context);
		pictureImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(pictureImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		playMode = getString("PlayMode", "");
		try {
			interval = Math.max(10, Integer.parseInt(getString("AutoplayInterval", "500").trim()));
		} catch (NumberFormatException e) {
		}
		String loop = getString("Looping", "0");
		looping = loop.equals("1") || loop.equalsIgnoreCase("true");
		needSenser = playMode.equals("Shake");
		needMicrophone = playMode.equals("Blow");

		Object list = attributeDictionary.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				if (item instanceof Map && ((Map<?, ?>) item).get("XFileName") != null) {
					Bitmap frame = Main.loader.LoadImage(((Map<?, ?>) item).get("XFileName").toString());
					if (frame != null)
						frames.add(frame);
				}
			}
		}
		if (frames.isEmpty() && !getString("XFileName", "").equals("")) {
			Bitmap picture = Main.loader.LoadImage(getString("XFileName", ""));
			if (picture != null)
				frames.add(picture);
		}
		if (!frames.isEmpty())
			showFrame(0);
	}

	private void showFrame(int index)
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

	/**
	 * One step: the next picture, or the first one again after the last.
	 */
	private void nextStep()
	{
		if (frames.size() < 2)
			return;
		if (currentFrame + 1 < frames.size())
			showFrame(currentFrame + 1);
		else
			showFrame(0);
	}

	private void playSequence()
	{
		if (frames.size() < 2)
			return;
		handler.removeCallbacks(stepRunnable);
		isPlaying = true;
		showFrame(0);
		handler.postDelayed(stepRunnable, interval);
	}

	@Override
	public void startAnimation(String mode)
	{
		if (mode.equals("Play") || mode.equals(playMode))
			playSequence();
	}

	@Override
	public void startGroupAnimation(String groupTag)
	{
		if (playMode.equals("Group") && getString("GroupIdentifier", "").equals(groupTag))
			playSequence();
	}

	@Override
	public void stopAnimation()
	{
		isPlaying = false;
		handler.removeCallbacks(stepRunnable);
		if (!frames.isEmpty())
			showFrame(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook || frames.size() < 2 || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isPlaying = false;
			handler.removeCallbacks(stepRunnable);
			nextStep();
		}
		return true;
	}

	@Override
	public void release()
	{
		isPlaying = false;
		handler.removeCallbacks(stepRunnable);
		pictureImage.setImageDrawable(null);
		for (Bitmap frame : frames)
			frame.recycle();
		frames.clear();
	}

	@Override
	public void setLayerIndex(int index)
	{
		attributeDictionary.put("LayerIndex", index);
	}

	private String getString(String key, String defaultValue)
	{
		if (attributeDictionary == null || attributeDictionary.get(key) == null)
			return defaultValue;
		return attributeDictionary.get(key).toString();
	}
}
