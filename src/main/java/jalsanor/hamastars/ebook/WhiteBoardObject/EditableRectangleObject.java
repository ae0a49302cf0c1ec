package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The part that the rectangle objects of a page which the user or the editor places, sizes and
 * erases (the text boxes, the dialog frames, the boards, the videos and, through
 * UserCreateRectangleObject, the pictures, masks, slideshows, ...) have in common: the bounds set
 * in pixels of the page and kept as fractions of it, the two-step erasing (an object the eraser's
 * rectangle touches is dimmed and marked, and deleted or let go later) and the attributes written
 * back with the present bounds, and the page it lies on, with which it tells the other screens of
 * its state (sendBookSyncMessage, for the subclasses that are SyncAbleObjects). These are members of UserCreateObject, which the subclasses that
 * are user objects declare themselves: VideoObjectV2 has them through VideoPlayerObject but is not one.
 */
public abstract class EditableRectangleObject extends RectangleObject
{
	public int page;										// 所在的頁碼

	private boolean shouldDelete = false;

	public EditableRectangleObject(Context context)
	{
		super(context);
	}

	public void setXFileName(String strFileName)
	{
		attributeDictionary.put("XFileName", strFileName);
	}

	public String getXFileName()
	{
		return getString("XFileName", null);
	}

	public void setLayout(int x, int y, int width, int height)
	{
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.width = width;
		layoutParams.height = height;
		// The fractions are only updated when the page size is known. A zero width or height would
		// give Infinity or NaN, so in that case the earlier fractions are kept.
		if (parentWidth > 0 && parentHeight > 0) {
			// Example: x = 200 on a page 800 wide gives scaleX = 0.25. The other three fractions
			// are worked out the same way.
			scaleX = (double) x / parentWidth;
			scaleY = (double) y / parentHeight;
			scaleW = (double) width / parentWidth;
			scaleH = (double) height / parentHeight;
		}
		requestLayout();
	}

	/**
	 * A transparent box for several lines of text (the text boxes and the dialog frames): it shows
	 * the attribute Text and writes what is typed back into it.
	 */
	protected EditText createTextEditor()
	{
		EditText editText = new EditText(getContext());
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setGravity(Gravity.TOP | Gravity.START);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editText.setSingleLine(false);
		// Without a Text attribute the box starts empty. Nothing is written back until the user
		// types.
		if (attributeDictionary.get("Text") != null)
			editText.setText(attributeDictionary.get("Text").toString());
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit writes the whole text back, so the attributes always hold what is
				// shown in the box.
				attributeDictionary.put("Text", s.toString());
			}
		});
		return editText;
	}

	/**
	 * Marks the object for erasing, dimmed to alpha, when the eraser's rectangle touches it;
	 * otherwise takes the mark away.
	 */
	protected void markIfHit(Rect rect, float alpha)
	{
		// The object's rectangle is built from its margins and size in page pixels. The eraser's
		// rect must be in the same coordinates. Rect.intersects needs an overlap of positive area,
		// so touching edges alone do not mark.
		Rect thisRect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
		shouldDelete = Rect.intersects(rect, thisRect);
		showDeleteMark(this, shouldDelete, alpha);
	}

	public HashMap<String, Object> getAttribute()
	{
		// The pixel bounds are written together with InitialTargetSize, the page size they refer
		// to. EllipseObject reads that width back to scale its outline.
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layoutParams.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layoutParams.topMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;
	}

	public boolean deleteAsk()
	{
		return true;
	}

	public void setShouldDelete(boolean canDelete)
	{
		shouldDelete = canDelete;
	}

	public boolean shouldDelete()
	{
		return shouldDelete;
	}

	public void cancleDelete()
	{
		// Takes the mark away without deleting. clearAnimation stops any animation running on the
		// view.
		shouldDelete = false;
		clearAnimation();
	}

	/**
	 * Sends "<page>,<Identifier>,<message>" to the other screens while the screens are synchronised.
	 */
	public void sendBookSyncMessage(String message)
	{
		// The message goes out only when synchronisation is enabled and this screen is the sender
		// or is observable. Otherwise it is dropped.
		if (Config.screenSynchronousEnable)
			if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)
				Main.controller.sendBookSyncMessage(page + "," + getIdentifier() + "," + message);
	}
}
