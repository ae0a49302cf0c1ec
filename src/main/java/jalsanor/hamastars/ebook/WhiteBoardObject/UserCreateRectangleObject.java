package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The part that the rectangle objects of a page which the editor moves, sizes, layers and erases
 * (MaskObject, PictureObject, SlideshowObject, ...) have in common: the bounds set in pixels of the
 * page and kept as fractions of it, the two-step erasing (an object the eraser's rectangle touches
 * is dimmed and marked, and deleted or let go later), the attributes written back with the present
 * bounds, and the layer index kept in the attributes. Erasing the object releases what it holds.
 */
public abstract class UserCreateRectangleObject extends RectangleObject implements UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject
{
	private boolean shouldDelete = false;

	public UserCreateRectangleObject(Context context)
	{
		super(context);
	}

	@Override
	public void setLayerIndex(int index)
	{
		attributeDictionary.put("LayerIndex", index);
	}

	@Override
	public void erase()
	{
		release();
	}

	@Override
	public void setXFileName(String strFileName)
	{
		attributeDictionary.put("XFileName", strFileName);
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
	 * Objects of the book are only erased while the book is edited.
	 */
	@Override
	public void hitTest(Rect rect)
	{
		if (!GlobalSetting.isEditBook || getVisibility() != View.VISIBLE)
			return;
		markIfHit(rect);
	}

	/**
	 * Marks the object for erasing, dimmed, when the eraser's rectangle touches it; otherwise
	 * takes the mark away.
	 */
	protected void markIfHit(Rect rect)
	{
		Rect thisRect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
		shouldDelete = Rect.intersects(rect, thisRect);
		if (shouldDelete) {
			AlphaAnimation dim = new AlphaAnimation(0.7f, 0.7f);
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
