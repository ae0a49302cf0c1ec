package jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A picture area whose picture follows the finger (MutableAnimationAreaObjectFormatter): the
 * pictures of XFileNameList are spread over the area from left to right (top to bottom when
 * Orientation is "vertical"), and while a finger slides over the area, the picture under the
 * finger is shown, so that sliding plays the animation forwards or backwards at the finger's pace.
 * It starts with XFileName, or the first picture of the list when XFileName is empty. While the
 * book is edited it behaves as a PictureObject.
 */
public class MutableAnimationAreaObject extends PictureObject
{
	/**
	 * Frames in XFileNameList order. The picture at index i covers the i-th equal slice of the
	 * area's width, or of its height when vertical.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	/**
	 * -1 means no frame is shown yet, so the first showFrame(0) is not skipped as a repeat.
	 */
	private int currentFrame = -1;
	private boolean vertical = false;

	public MutableAnimationAreaObject(Context context)
	{
		super(context);
	}

	@Override
	public void intital(int parentWidth, int parentHeight)
	{
		super.intital(parentWidth, parentHeight);
		vertical = attributeDictionary.get("Orientation") != null && attributeDictionary.get("Orientation").toString().equals("vertical");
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
		// A picture from XFileName keeps its place until the first touch. The first frame is shown
		// here only when there is none.
		if (pictureImage.getDrawable() == null && !frames.isEmpty())
			showFrame(0);
	}

	private void showFrame(int index)
	{
		// A repeated index is skipped, so a slow slide does not set the same bitmap on every move.
		if (index == currentFrame || index < 0 || index >= frames.size())
			return;
		currentFrame = index;
		pictureImage.setImageBitmap(frames.get(index));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook)
			return super.onTouchEvent(event);
		// With fewer than two frames there is nothing to play, and the touch is left to the page.
		if (!Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none) || frames.size() < 2)
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			// ACTION_DOWN falls through on purpose, so touching down already shows the frame under
			// the finger.
			case MotionEvent.ACTION_MOVE:
				float position = vertical ? event.getY() / Math.max(1, getHeight()) : event.getX() / Math.max(1, getWidth());
				// Math.max(1, ...) avoids a division by zero before layout. Example: width 300
				// with 6 frames, x 125 gives 0.417 * 6 = 2.5, which is frame 2. A finger outside
				// the area is clamped to the first or last frame.
				int index = (int) (position * frames.size());
				showFrame(Math.max(0, Math.min(frames.size() - 1, index)));
				break;
		}
		return true;
	}

	@Override
	public void release()
	{
		super.release();
		pictureImage.setImageDrawable(null);
		for (Bitmap frame : frames)
			frame.recycle();
		frames.clear();
		// Reset to -1 so that frames loaded again are shown from the first.
		currentFrame = -1;
	}
}
