package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A thing shown from all around (RotationImageObjectFormatter, or added in the editor with
 * ImageSection.addRotationObject): the pictures of XFileNameList are views of it from one angle
 * after another, and dragging a finger sideways turns it, one picture for every step of the
 * drag. With Looping "1" it turns all the way round (after the last picture comes the first
 * again); otherwise it stops at the first and the last picture. The other screens of a
 * synchronised classroom turn it along.
 */
public class RotationImageObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "RotationImageObject";


	private ImageSection imageSection;
	private ImageView pictureImage;
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private int currentFrame = 0;
	private boolean looping = true;
	private float dragStartX;
	private int dragStartFrame;

	public RotationImageObject(Context context)
	{
		super(context);
		pictureImage = new ImageView(context);
		pictureImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(pictureImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		// Looping is on when the attribute is missing, or is "1" or "true" in any case. Any other
		// value stops at the first and last picture.
		String loop = attributeDictionary.get("Looping") == null ? "1" : attributeDictionary.get("Looping").toString();
		looping = loop.equals("1") || loop.equalsIgnoreCase("true");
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
		// With no pictures, currentFrame stays 0 and nothing is shown.
		if (!frames.isEmpty())
			showFrame(0);
	}

	private void showFrame(int index)
	{
		if (frames.isEmpty())
			return;
		if (looping)
			index = ((index % frames.size()) + frames.size()) % frames.size();
		else
			index = Math.max(0, Math.min(frames.size() - 1, index));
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
	 * Sideways drag turns the thing: a drag over the whole width shows every picture once.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// In the editor, or with fewer than two pictures, touches are left to the page.
		if (GlobalSetting.isEditBook || frames.size() < 2 || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// The turn is measured from the touch-down point and the picture shown then, so
				// moves add no rounding drift.
				dragStartX = event.getX();
				dragStartFrame = currentFrame;
				break;
			case MotionEvent.ACTION_MOVE:
				// One picture per step of width / pictures, at least 1 px. Example: width 360 with
				// 12 pictures is 30 px a step. A 95 px drag right from picture 2 shows 5; 95 px
				// left gives -3 (truncated toward zero), so picture 11 when looping.
				float step = Math.max(1f, (float) getWidth() / frames.size());
				int frame = dragStartFrame + (int) ((event.getX() - dragStartX) / step);
				if (frame != currentFrame) {
					showFrame(frame);
					// currentFrame is sent after wrapping or clamping, so the other screens get
					// the index actually shown.
					sendBookSyncMessage(Integer.toString(currentFrame));
				}
				break;
		}
		return true;
	}

	/**
	 * The other screens send the picture to show.
	 */
	@Override
	public void startSync(String command)
	{
		try {
			// A received index is wrapped or clamped the same way. Text that is not a number is
			// ignored, and nothing is sent back.
			showFrame(Integer.parseInt(command.trim()));
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void release()
	{
		// The view lets go of the bitmap before the frames are recycled, so it never draws a
		// recycled bitmap.
		pictureImage.setImageDrawable(null);
		for (Bitmap frame : frames)
			frame.recycle();
		frames.clear();
	}
}
