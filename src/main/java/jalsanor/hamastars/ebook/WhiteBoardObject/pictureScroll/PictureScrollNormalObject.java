package jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll;

import android.content.Context;

/**
 * The plain picture scroll (PictureScrollObjectFormatter without Paging, Looping or another
 * ScrollType): the strip follows the finger, runs on after a fling and stops at its two ends.
 */
public class PictureScrollNormalObject extends PictureScrollObjectBase
{
	public PictureScrollNormalObject(Context context)
	{
		super(context);
	}

	@Override
	protected PictureScrollObjectBase newInstance(Context context)
	{
		// The copy shown over the whole board is also a plain scroll, so it stops at the same
		// ends.
		return new PictureScrollNormalObject(context);
	}
}
