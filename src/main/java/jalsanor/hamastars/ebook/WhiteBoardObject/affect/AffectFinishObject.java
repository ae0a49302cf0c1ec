package jalsanor.hamastars.ebook.WhiteBoardObject.affect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;

/**
 * The "answer again" spot of a questionnaire page (AffectFinishObjectFormatter), at its
 * BoundaryPoint bounds with the picture XFileName when the book gives one: a tap drops every
 * choice of the page and the answers collected so far (ImageSection.clearAffectedObjectState),
 * so the next person can answer.
 */
public class AffectFinishObject extends RectangleObject implements ReleaseAbleObject {

	public ImageSection imageSection = null;

	private ImageView pictureView = null;
	private Bitmap pictureBitmap = null;

	public AffectFinishObject(Context context) {
		super(context);
	}

	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		// initial may run again; the picture is loaded and added only once.
		if (pictureView == null && attributeDictionary.get("XFileName") != null) {
			pictureBitmap = Main.loader.LoadImage(attributeDictionary.get("XFileName").toString());
			if (pictureBitmap != null) {
				pictureView = new ImageView(getContext());
				pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
				pictureView.setImageBitmap(pictureBitmap);
				addView(pictureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTapUpInside(event)) {
			// A set imageSection is used before the parent.
			ImageSection section = imageSection != null ? imageSection : (getParent() instanceof ImageSection ? (ImageSection) getParent() : null);
			if (section != null)
				section.clearAffectedObjectState();
		}
		// Every event is taken, so the rest of the gesture reaches this view after ACTION_DOWN.
		return true;
	}

	@Override
	public void release() {
		if (pictureView != null)
			pictureView.setImageDrawable(null);
		// After release the picture is gone; this object does not reload it.
		if (pictureBitmap != null) {
			pictureBitmap.recycle();
			pictureBitmap = null;
		}
	}
}
