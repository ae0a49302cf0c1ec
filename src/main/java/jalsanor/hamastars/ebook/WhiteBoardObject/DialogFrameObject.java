/*
 * Builds the frame's picture and its text box once in parseXml, then keeps the text box placed in
 * proportion to the page whenever the frame is rescaled or laid out again (layoutEditText).
 * Positions are stored in design units (InitialTargetSize) and shown in page pixels. A drag moves
 * the margins and refreshes the page fractions that later rescaling uses, and on release it
 * records an undo step with copies of the old and new bounds. getAttribute converts the present
 * pixels back to design units, and release frees the picture's bitmap.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * A speech-bubble frame (DialogFrameObjectFormatter): a picture the user imported as the frame
 * (XFileName, stored in the book's resources) with a text box inside it
 * (ImageSection.addDialogFrameObject). The frame lies at its BoundaryPoint bounds; the text box at
 * BoundaryPoint.Bounds.Location.EditText.X/Y and Size.EditText.Width/Height, measured from the
 * frame's corner, all for a page of InitialTargetSize. Text holds what is written. The frame can
 * be dragged by the picture (the move is an undo step); deleting it deletes its picture file
 * (deleteSourceFile).
 */
public class DialogFrameObject extends EditableRectangleObject implements UserCreateObject, ReleaseAbleObject {

	private final String DEV = "DialogFrameObject";

	private ImageSection imageSection = null;
	private ImageView frameView = null;
	private Bitmap frameBitmap = null;
	private EditText editText = null;
	private RelativeLayout.LayoutParams editTextParams = null;
	private double designWidth = 0, designHeight = 0;

	private RelativeLayout.LayoutParams previousLayoutParams = new RelativeLayout.LayoutParams(0, 0);
	private float lastX = 0, lastY = 0;
	private boolean isMoved = false;

	public DialogFrameObject(Context context) {
		super(context);
	}

	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// When InitialTargetSize is missing, the current page size is used, so the design-to-page
		// ratios come out as 1.
		designWidth = getDouble("InitialTargetSize.Width", parentWidth);
		designHeight = getDouble("InitialTargetSize.Height", parentHeight);
		// The null checks let parseXml run again without adding a second picture view or text
		// editor.
		if (frameView == null) {
			frameView = new ImageView(getContext());
			frameView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(frameView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// The picture is loaded only while no bitmap is held; after release has cleared it, a
		// later parseXml loads it again.
		if (frameBitmap == null && attributeDictionary.get("XFileName") != null) {
			frameBitmap = Main.loader.LoadImage(attributeDictionary.get("XFileName").toString());
			if (frameBitmap != null)
				frameView.setImageBitmap(frameBitmap);
			else
				Log.d(DEV, "no frame picture " + attributeDictionary.get("XFileName"));
		}
		if (editText == null) {
			editText = createTextEditor();
			editText.setTextColor(Color.BLACK);
			editTextParams = new RelativeLayout.LayoutParams(0, 0);
			// The editor is added after the picture view, so it lies on top and gets its own
			// touches first.
			addView(editText, editTextParams);
		}
		layoutEditText();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		layoutEditText();
	}

	/**
	 * Deletes the frame's picture from the book's resources.
	 */
	public void deleteSourceFile() {
		String fileName = getXFileName();
		if (fileName == null || fileName.length() == 0)
			return;
		File file = new File(Main.loader.getFilePath(fileName));
		// A file that cannot be deleted is only logged, and the attributes keep the name.
		if (file.exists() && !file.delete())
			Log.d(DEV, "cannot delete " + file.getAbsolutePath());
	}

	@Override
	public void release() {
		if (frameView != null)
			frameView.setImageDrawable(null);
		// The drawable is taken off the view before the bitmap is recycled, so the view never
		// draws a recycled bitmap.
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
	}

	@Override
	public void erase() {
		release();
		clearAnimation();
	}

	@Override
	public void setLayout(int x, int y, int width, int height) {
		super.setLayout(x, y, width, height);
		layoutEditText();
	}

	@Override
	public void hitTest(Rect rect) {
		markIfHit(rect, 0.3f);
	}

	/**
	 * The frame where it is now, for the page the user sees.
	 */
	@Override
	public HashMap<String, Object> getAttribute() {
		// These ratios go from page pixels back to design units. With a design width of 1000 on a
		// 500-pixel page, the ratio is 2, so a left margin of 120 is stored as 240.
		double ratioX = parentWidth > 0 ? designWidth / parentWidth : 1;
		double ratioY = parentHeight > 0 ? designHeight / parentHeight : 1;
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", (int) (layoutParams.leftMargin * ratioX));
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", (int) (layoutParams.topMargin * ratioY));
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", (int) (layoutParams.width * ratioX));
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", (int) (layoutParams.height * ratioY));
		return attributeDictionary;
	}

	/**
	 * Touches on the picture (outside the text box, which takes its own) drag the frame.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			isMoved = false;
			// The fields are copied, not the object, because layoutParams itself changes during
			// the drag.
			previousLayoutParams.leftMargin = layoutParams.leftMargin;
			previousLayoutParams.topMargin = layoutParams.topMargin;
			previousLayoutParams.width = layoutParams.width;
			previousLayoutParams.height = layoutParams.height;
			// Page scrolling is turned off for the drag and turned back on at up or cancel.
			Main.ScrollView.setScrollEnable(false);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used because the view moves under the finger. lastX
			// changes only on a whole-pixel move, so small moves add up. For example, a move from
			// 100 to 100.6 gives 0, and a later move to 101.2 gives 1.
			int moveX = (int) (event.getRawX() - lastX);
			int moveY = (int) (event.getRawY() - lastY);
			if (moveX != 0 || moveY != 0) {
				isMoved = true;
				layoutParams.leftMargin += moveX;
				layoutParams.topMargin += moveY;
				lastX = event.getRawX();
				lastY = event.getRawY();
				// Refreshing the fractions lets a later reScaling keep the frame where it was
				// dropped.
				keepScales();
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Main.ScrollView.setScrollEnable(true);
			if (isMoved) {
				// New LayoutParams objects are made so that later drags cannot change the states
				// stored for undo.
				RelativeLayout.LayoutParams currentLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
				currentLayoutParams.leftMargin = layoutParams.leftMargin;
				currentLayoutParams.topMargin = layoutParams.topMargin;
				RelativeLayout.LayoutParams originalLayoutParams = new RelativeLayout.LayoutParams(previousLayoutParams.width, previousLayoutParams.height);
				originalLayoutParams.leftMargin = previousLayoutParams.leftMargin;
				originalLayoutParams.topMargin = previousLayoutParams.topMargin;
				Main.controller.addStateStep(this, originalLayoutParams, currentLayoutParams);
			}
			return true;
		}
		return true;
	}

	private void keepScales() {
		if (parentWidth <= 0 || parentHeight <= 0)
			return;
		// Margins and size become fractions of the page; for example, a left margin of 150 on a
		// 600-pixel page gives 0.25.
		scaleX = (double) layoutParams.leftMargin / parentWidth;
		scaleY = (double) layoutParams.topMargin / parentHeight;
		scaleW = (double) layoutParams.width / parentWidth;
		scaleH = (double) layoutParams.height / parentHeight;
	}

	/**
	 * The text box inside the frame, and its text size (a sixth of the box's height at most).
	 */
	private void layoutEditText() {
		if (editText == null || editTextParams == null)
			return;
		// These ratios go the other way, from design units to page pixels, and fall back to 1 when
		// the design size is 0.
		double ratioX = designWidth > 0 ? parentWidth / designWidth : 1;
		double ratioY = designHeight > 0 ? parentHeight / designHeight : 1;
		editTextParams.leftMargin = (int) (getDouble("BoundaryPoint.Bounds.Location.EditText.X", 0) * ratioX);
		editTextParams.topMargin = (int) (getDouble("BoundaryPoint.Bounds.Location.EditText.Y", 0) * ratioY);
		// A missing size falls back to the frame's size in design units, so after scaling the box
		// fills the frame.
		editTextParams.width = (int) (getDouble("BoundaryPoint.Bounds.Size.EditText.Width", layoutParams.width / ratioX) * ratioX);
		editTextParams.height = (int) (getDouble("BoundaryPoint.Bounds.Size.EditText.Height", layoutParams.height / ratioY) * ratioY);
		// The text size is a sixth of the box height, capped at 24 times ratioX and at least 8
		// pixels. For example, with ratioX 0.5 and a height of 120, min(20, 12) gives 12.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8f, Math.min(editTextParams.height / 6f, 24f * (float) ratioX)));
		editText.requestLayout();
	}
}
