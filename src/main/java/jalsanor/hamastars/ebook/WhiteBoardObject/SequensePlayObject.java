package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A button of the page that plays the page's attached files one after the other
 * (SequencePlayObjectFormatter): a tap starts the sequence (MotherBoard.playAdditionalFileObject),
 * a tap while it plays stops it. The files are the AdditionalFileObjects named in SequenceList
 * (a list of maps with Identifier, or the Identifiers separated by commas), or, without a list,
 * all attached files of the page in the page's order. The button is the rectangle of the book
 * (Brush, border), with the picture BackgroundXFileName when one is given.
 */
public class SequensePlayObject extends RectangleObject implements LayerAbleChangedObject, ReleaseAbleObject
{
	final String DEV = "SequensePlayObject";

	private ImageView buttonImage;
	private Bitmap buttonBitmap = null;

	public SequensePlayObject(Context context)
	{
		super(context);
		buttonImage = new ImageView(context);
		buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(buttonImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initial(int parentWidth, int parentHeight)
	{
		super.initial(parentWidth, parentHeight);
		// The picture is loaded only once and an empty name is skipped, so later calls to initial
		// (new page sizes) keep the loaded bitmap.
		if (buttonBitmap == null && attributeDictionary.get("BackgroundXFileName") != null && !attributeDictionary.get("BackgroundXFileName").toString().equals("")) {
			buttonBitmap = Main.loader.LoadImage(attributeDictionary.get("BackgroundXFileName").toString());
			if (buttonBitmap != null)
				buttonImage.setImageBitmap(buttonBitmap);
		}
	}

	/**
	 * The Identifiers of the files to play, in order.
	 */
	private ArrayList<String> getSequenceList()
	{
		ArrayList<String> identifiers = new ArrayList<String>();
		Object list = attributeDictionary.get("SequenceList");
		// In a list, a map without an Identifier or an entry of any other type is skipped.
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				if (item instanceof Map && ((Map<?, ?>) item).get("Identifier") != null)
					identifiers.add(((Map<?, ?>) item).get("Identifier").toString());
				else if (item instanceof String)
					identifiers.add((String) item);
			}
		} else if (list != null) {
			// The string form is split on commas and blank entries are dropped: "a, b,,c" gives a,
			// b, c.
			for (String identifier : list.toString().split(",")) {
				if (!identifier.trim().equals(""))
					identifiers.add(identifier.trim());
			}
		}
		// The page's attached files are used whenever no Identifier came out of SequenceList,
		// including when a list was given but yielded none.
		if (identifiers.isEmpty() && getParent() instanceof ImageSection) {
			ImageSection section = (ImageSection) getParent();
			if (section.whiteBoardObjectList != null)
				for (Object object : section.whiteBoardObjectList)
					if (object instanceof AdditionalFileObject)
						identifiers.add(((AdditionalFileObject) object).Identifier);
		}
		return identifiers;
	}

	/**
	 * Starts the page's files in turn, or stops them while they play.
	 */
	private void play()
	{
		ArrayList<String> identifiers = getSequenceList();
		ViewParent section = getParent();
		// With nothing to play, or when the button is not on a page section, a tap does nothing.
		if (identifiers.isEmpty() || !(section instanceof ImageSection))
			return;
		// On a MotherBoard the board gets the list on every tap. Otherwise the section's
		// isPlayingAdditionalFileObject flag decides between stopping and starting.
		if (section.getParent() instanceof MotherBoard) {
			((MotherBoard) section.getParent()).playAdditionalFileObject(identifiers);
		} else {
			ImageSection imageSection = (ImageSection) section;
			if (imageSection.isPlayingAdditionalFileObject) {
				imageSection.isPlayingAdditionalFileObject = false;
				imageSection.closeAdditionalFileObject();
			} else {
				imageSection.playAdditionalFileObject(identifiers, "");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// Plays on lift only. Returning true on ACTION_DOWN is what brings the ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP)
			play();
		return true;
	}

	@Override
	public void release()
	{
		// The ImageView lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		buttonImage.setImageDrawable(null);
		if (buttonBitmap != null) {
			buttonBitmap.recycle();
			buttonBitmap = null;
		}
	}
}
