package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * Touch listener of the text box (touch state editText, the text box button while a book is being
 * edited). Dragging draws the box outline through ImageSection.drawEditTextSection; lifting the
 * finger adds an EditTextObject over that rectangle. A tap, as the edit-mode hint "點擊畫面插入文字方塊"
 * asks for, adds a box of default size with its corner at the tapped point.
 *
 * After the box is added the touch state ends and the text box button is released, so the new
 * box can take the keyboard at once.
 */
public class EditTextEventFunction implements View.OnTouchListener {
	final String DEV = "EditTextEventFunction";
	Context context;
	private ImageSection imageSection = null;
	private float startX, startY;
	private boolean isDrawing = false;

	public EditTextEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				imageSection = PageTapEventFunction.findImageSection(v);
				if (imageSection == null) {
					return false;
				}
				startX = event.getX();
				startY = event.getY();
				isDrawing = true;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (isDrawing) {
					imageSection.drawEditTextSection(getBoxRect(event.getX(), event.getY()));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (isDrawing) {
					isDrawing = false;
					// The outline is taken off before the box is added, whether it is a drag or a
					// tap.
					imageSection.drawEditTextSection(null);
					Rect rect = getBoxRect(event.getX(), event.getY());
					int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
					// With a slop of 8 pixels, a finger that moved at most 16 pixels both ways
					// counts as a tap and gets the default box.
					if (rect.width() <= slop * 2 && rect.height() <= slop * 2) {
						rect = getDefaultBoxRect((int) startX, (int) startY);
					}
					imageSection.addEditTextObject(rect);
					Utility.clearBookTouchState();
					Main.controller.buttonController.textboxButton.changeToUnPressedImage();
				}
				return true;
			// A second finger abandons the box; isDrawing is cleared, so the later up adds
			// nothing.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				if (isDrawing) {
					isDrawing = false;
					imageSection.drawEditTextSection(null);
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * The box spans the start point and the finger, whichever way the finger went, and is kept
	 * inside the section.
	 */
	private Rect getBoxRect(float x, float y) {
		Rect rect = new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
				(int) Math.max(startX, x), (int) Math.max(startY, y));
		rect.intersect(0, 0, imageSection.getWidth(), imageSection.getHeight());
		return rect;
	}

	/**
	 * A quarter of the section wide and a tenth high, moved left or up when it would run past the
	 * section's right or bottom edge.
	 */
	private Rect getDefaultBoxRect(int x, int y) {
		// For an 800 by 1000 section the box is 200 by 100; a tap at x 700 puts its left edge at
		// 600.
		int width = imageSection.getWidth() / 4;
		int height = imageSection.getHeight() / 10;
		int left = Math.max(0, Math.min(x, imageSection.getWidth() - width));
		int top = Math.max(0, Math.min(y, imageSection.getHeight() - height));
		return new Rect(left, top, left + width, top + height);
	}
}
