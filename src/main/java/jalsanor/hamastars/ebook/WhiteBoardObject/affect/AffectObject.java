package jalsanor.hamastars.ebook.WhiteBoardObject.affect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * @file AffectObject.java
 *
 * @brief A choice of a questionnaire page (AffectObjectFormatter).
 *
 * Keys: AffectValue (what choosing it answers; the page joins the values of the chosen choices),
 * GroupIdentifier (the question it answers: choosing it drops the other choice of the same
 * question), XFileName (its picture) and SelectedXFileName (its picture while chosen; without
 * it a chosen choice is framed). A tap chooses or drops the choice; once every question of the
 * page is answered the page shows its response (ImageSection.affectAction). UpdateImageHand shows
 * the choice as chosen or not after isSelected changed.
 */
public class AffectObject extends RectangleObject implements ReleaseAbleObject {

	public ImageSection imageSection = null;
	public boolean isSelected = false;
	public String AffectValue = "";
	public String identifier = "";

	private ImageView pictureView = null;
	private Bitmap normalBitmap = null;
	private Bitmap selectedBitmap = null;
	private Paint framePaint;

	public AffectObject(Context context) {
		super(context);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.RED);
	}

	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		// Read again on every initial. A missing AffectValue becomes "".
		identifier = getIdentifier();
		AffectValue = attributeDictionary.get("AffectValue") == null ? "" : attributeDictionary.get("AffectValue").toString();
		if (normalBitmap == null && attributeDictionary.get("XFileName") != null)
			normalBitmap = Main.loader.LoadImage(attributeDictionary.get("XFileName").toString());
		if (selectedBitmap == null && attributeDictionary.get("SelectedXFileName") != null)
			selectedBitmap = Main.loader.LoadImage(attributeDictionary.get("SelectedXFileName").toString());
		// The picture view exists if either picture loaded. With only SelectedXFileName, an
		// unchosen choice shows an empty view.
		if (pictureView == null && (normalBitmap != null || selectedBitmap != null)) {
			pictureView = new ImageView(getContext());
			pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(pictureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		UpdateImageHand();
	}

	/**
	 * Shows whether the choice is chosen.
	 */
	public void UpdateImageHand() {
		if (pictureView != null) {
			// A chosen choice without its own picture keeps the normal picture and gets the frame
			// drawn in dispatchDraw.
			Bitmap bitmap = isSelected && selectedBitmap != null ? selectedBitmap : normalBitmap;
			pictureView.setImageBitmap(bitmap);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The frame is inset by half its stroke so the whole line lies inside the view. A dpi
		// ratio of 2 gives a stroke of 8, drawn from 4 to width - 4.
		if (isSelected && selectedBitmap == null) {
			float width = 4 * CheckDeviceLayout.scaledRatioByDpi();
			framePaint.setStrokeWidth(width);
			canvas.drawRect(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2, framePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTapUpInside(event))
			choose();
		return true;
	}

	private void choose() {
		// Tapping a chosen choice only drops it. affectAction is not called then.
		if (isSelected) {
			isSelected = false;
			UpdateImageHand();
			return;
		}
		String group = getGroupIdentifier(attributeDictionary);
		// Only siblings in the same parent with the same non-empty group are dropped. Without a
		// group, any number of choices can be chosen.
		if (group.length() > 0 && getParent() instanceof android.view.ViewGroup) {
			android.view.ViewGroup parent = (android.view.ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) instanceof AffectObject && parent.getChildAt(i) != this) {
					AffectObject other = (AffectObject) parent.getChildAt(i);
					if (other.isSelected && group.equals(getGroupIdentifier(other.attributeDictionary))) {
						other.isSelected = false;
						other.UpdateImageHand();
					}
				}
			}
		}
		isSelected = true;
		UpdateImageHand();
		// The page is told only after the other choice of the question has been dropped, so it
		// sees one choice per question.
		ImageSection section = imageSection != null ? imageSection : (getParent() instanceof ImageSection ? (ImageSection) getParent() : null);
		if (section != null)
			section.affectAction(this);
	}

	private static String getGroupIdentifier(HashMap<String, Object> attributes) {
		// A missing map or key gives "", meaning no group.
		return attributes == null || attributes.get("GroupIdentifier") == null ? "" : attributes.get("GroupIdentifier").toString();
	}

	@Override
	public void release() {
		if (pictureView != null)
			pictureView.setImageDrawable(null);
		if (normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}
		if (selectedBitmap != null) {
			selectedBitmap.recycle();
			selectedBitmap = null;
		}
	}
}
