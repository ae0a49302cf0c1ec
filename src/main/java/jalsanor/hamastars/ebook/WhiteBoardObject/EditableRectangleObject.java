package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.UserCreateObject;

/**
 * The part that the rectangle objects of a page which the user or the editor places, sizes and
 * erases (the text boxes, the dialog frames and, through UserCreateRectangleObject, the pictures,
 * masks, slideshows, ...) have in common: the bounds set in pixels of the page and kept as
 * fractions of it, the two-step erasing (an object the eraser's rectangle touches is dimmed and
 * marked, and deleted or let go later) and the attributes written back with the present bounds.
 */
public abstract class EditableRectangleObject extends RectangleObject implements UserCreateObject
{
	private boolean shouldDelete = false;

	public EditableRectangleObject(Context context)
	{
		super(context);
	}

	@Override
	public void setXFileName(String strFileName)
	{
		attributeDictionary.put("XFileName", strFileName);
	}

	@Override
	public String getXFileName()
	{
		return getString("XFileName", null);
	}

	@Override
	public void setLayout(int x, int y, int width, int height)
	{
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.width = width;
		layoutParams.height = height;
		if (parentWidth > 0 && parentHeight > 0) {
			scaleX = (double) x / parentWidth;
			scaleY = (double) y / parentHeight;
			scaleW = (double) width / parentWidth;
			scaleH = (double) height / parentHeight;
		}
		requestLayout();
	}

	/**
	 * Marks the object for erasing, dimmed to alpha, when the eraser's rectangle touches it;
	 * otherwise takes the mark away.
	 */
	protected void markIfHit(Rect rect, float alpha)
	{
		Rect thisRect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
		shouldDelete = Rect.intersects(rect, thisRect);
		if (shouldDelete) {
			AlphaAnimation dim = new AlphaAnimation(alpha, alpha);
			dim.setDuration(0);
			dim.setFillAfter(true);
			startAnimation(dim);
		} else {
			clearAnimation();
		}
	}

	@Override
	public HashMap<String, Object> getAttribute()
	{
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layoutParams.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layoutParams.topMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;
	}

	@Override
	public boolean deleteAsk()
	{
		return true;
	}

	@Override
	public void setShouldDelete(boolean canDelete)
	{
		shouldDelete = canDelete;
	}

	@Override
	public boolean shouldDelete()
	{
		return shouldDelete;
	}

	@Override
	public void cancleDelete()
	{
		shouldDelete = false;
		clearAnimation();
	}

	protected String getString(String key, String defaultValue)
	{
		if (attributeDictionary == null || attributeDictionary.get(key) == null)
			return defaultValue;
		return attributeDictionary.get(key).toString();
	}
}
