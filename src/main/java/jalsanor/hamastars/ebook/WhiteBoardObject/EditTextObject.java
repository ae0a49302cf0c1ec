package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A text box (EditTextObjectFormatter) that the user drew on a page in text mode
 * (ImageSection.addEditTextObject) or that the book editor placed. The box lies at its
 * BoundaryPoint bounds; Text holds what is written in it, in ForeColor (black when missing) at
 * FontSize (for a page of InitialTargetSize.Width, 20 when missing). While it is being written
 * in, the box has a dashed frame; when the writing ends the page's notes are sent. A box of the
 * book can only be written in and erased in the book editor.
 */
public class EditTextObject extends EditableRectangleObject implements UserCreateObject {

	private ImageSection imageSection = null;
	private EditText editText = null;
	private float fontSize = 20;
	/**
	 * A value of 0 means no reference width, and the text is then not scaled.
	 */
	private double designWidth = 0;
	private Paint framePaint;

	public EditTextObject(Context context) {
		super(context);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.GRAY);
		framePaint.setStrokeWidth(2);
		framePaint.setPathEffect(new DashPathEffect(new float[] { 8f, 4f }, 0));
	}

	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	@Override
	public void parseXml() {
		super.parseXml();
		if (editText == null) {
			editText = createTextEditor();
			editText.setPadding(4, 4, 4, 4);
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The redraw shows or hides the dashed frame. Losing focus outside the book
					// editor sends the page's notes.
					invalidate();
					if (!hasFocus && imageSection != null && !GlobalSetting.isEditBook)
						imageSection.sendSinglePageNote();
				}
			});
			addView(editText, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		int color = Color.BLACK;
		if (attributeDictionary.get("ForeColor") != null) {
			try {
				// The colour is parsed as a long and then cast, so unsigned ARGB values such as
				// "4278190080" are read.
				color = (int) Long.parseLong(attributeDictionary.get("ForeColor").toString().trim());
			} catch (NumberFormatException e) {
				color = Color.BLACK;
			}
		}
		editText.setTextColor(color);
		// Both values share one try, so a bad value in either one resets both to their defaults.
		try {
			fontSize = attributeDictionary.get("FontSize") == null ? 20 : Float.parseFloat(attributeDictionary.get("FontSize").toString());
			designWidth = attributeDictionary.get("InitialTargetSize.Width") == null ? parentWidth
					: Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
		} catch (NumberFormatException e) {
			fontSize = 20;
			designWidth = parentWidth;
		}
		updateTextSize();
	}

	/**
	 * Whether the box may be written in is known once the page has listed it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (editText != null)
			editText.setEnabled(isUsersBox());
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		updateTextSize();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (editText != null && editText.hasFocus())
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framePaint);
	}

	@Override
	public void erase() {
		if (editText != null)
			editText.setText("");
		clearAnimation();
	}

	/**
	 * Marked for the eraser when its rectangle (page coordinates) meets the box.
	 */
	@Override
	public void hitTest(Rect rect) {
		if (!isUsersBox())
			return;
		markIfHit(rect, 0.3f);
	}

	/**
	 * Where the box is now, for the page the user sees.
	 */
	@Override
	public HashMap<String, Object> getAttribute() {
		super.getAttribute();
		// For example, a font size of 20 for a design width of 1024, on a page 512 wide, is stored
		// as 10.
		if (designWidth > 0 && parentWidth > 0) {
			// The size keeps the same look for the new reference width.
			attributeDictionary.put("FontSize", String.valueOf(fontSize * parentWidth / designWidth));
		}
		return attributeDictionary;
	}

	/**
	 * A note box, or any box in the book editor.
	 */
	private boolean isUsersBox() {
		if (GlobalSetting.isEditBook)
			return true;
		// A box listed among the page's whiteboard objects belongs to the book.
		if (imageSection != null && imageSection.whiteBoardObjectList != null && imageSection.whiteBoardObjectList.contains(this))
			return false;
		return true;
	}

	private void updateTextSize() {
		if (editText == null)
			return;
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		// The text size never drops below 1 pixel.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fontSize * ratio));
	}
}
