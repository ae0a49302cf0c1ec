package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * An invisible area of the page (EmptyObjectFormatter) that belongs to an attached file
 * (AdditionalFileObject) given by its ParentIdentifier attribute, for example a line of text that
 * an attached recording reads. While the file plays with its playing state shown, the file
 * colours its areas (showBgColor) and takes the colour away again when it stops (hideBgColor).
 * Tapping the area opens the file, or closes it while it is open. Without a ParentIdentifier the
 * area does nothing.
 */
public class EmptyObject extends RectangleObject implements LayerAbleChangedObject
{
	final String DEV = "EmptyObject";

	public ImageSection imageSection;

	public EmptyObject(Context context)
	{
		super(context);
	}

	/**
	 * The area shows no colour of its own: the book's Brush is the colour the editor shows it in.
	 */
	@Override
	public void setColor()
	{
		// The Brush colour is never shown while reading. The area stays transparent until its file
		// colours it.
		hideBgColor();
	}

	/**
	 * The Identifier of the attached file this area belongs to, or "".
	 */
	public String getParentIdentifier()
	{
		if (attributeDictionary != null && attributeDictionary.get("ParentIdentifier") != null)
			return attributeDictionary.get("ParentIdentifier").toString();
		return "";
	}

	/**
	 * Colours the area while its attached file plays.
	 */
	public void showBgColor(int color)
	{
		setBackgroundColor(color);
	}

	public void hideBgColor()
	{
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false lets the touch reach what lies under the area. This happens while
		// editing, when the area is not on a page, or when it has no attached file.
		if (GlobalSetting.isEditBook || imageSection == null || getParentIdentifier().equals(""))
			return false;
		// The area only reacts when no other touch mode, such as drawing, is active.
		if (!Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// It acts on the lift only. Returning true for the other actions keeps the gesture here so
		// the lift arrives.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Object parent = imageSection.getWhiteBoardObjectByObjectID(getParentIdentifier());
			// An identifier that names no attached file, or some other kind of object, is ignored.
			if (parent instanceof AdditionalFileObject) {
				AdditionalFileObject additionalFileObject = (AdditionalFileObject) parent;
				if (additionalFileObject.isOpening)
					additionalFileObject.closeAdditionalFile(true);
				else
					additionalFileObject.openAdditionalFile(true);
			}
		}
		return true;
	}
}
