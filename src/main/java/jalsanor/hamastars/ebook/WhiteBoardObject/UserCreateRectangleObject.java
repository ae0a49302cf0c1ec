package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The rectangle objects of a page which the editor moves, sizes, layers and erases (MaskObject,
 * PictureObject, SlideshowObject, ...): an EditableRectangleObject whose eraser's mark dims it to
 * 0.7, with the layer index kept in the attributes. Erasing the object releases what it holds.
 */
public abstract class UserCreateRectangleObject extends EditableRectangleObject implements UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject
{
	public UserCreateRectangleObject(Context context)
	{
		super(context);
	}

	@Override
	public void erase()
	{
		// Erasing only lets go of what the object holds; taking the object off the page is left to
		// the caller.
		release();
	}

	/**
	 * Objects of the book are only erased while the book is edited.
	 */
	@Override
	public void hitTest(Rect rect)
	{
		// Hidden objects are never marked, so an eraser stroke over a hidden object leaves it as
		// it is.
		if (!GlobalSetting.isEditBook || getVisibility() != View.VISIBLE)
			return;
		markIfHit(rect, 0.7f);
	}
}
