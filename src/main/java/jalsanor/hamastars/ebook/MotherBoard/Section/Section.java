package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;

/**
 * @file Section.java
 *
 * @brief Base View of the content area of one page (ImageSection, FlashSection, VideoSection).
 *
 * MotherBoard holds exactly one Section and talks to it only through the methods below. The
 * defaults describe a section that has no whiteboard, no notes and no media of its own; the
 * subclasses override what their kind of content has. A Section is a ScaleAbleObject, so
 * MotherBoard.reScaling resizes it together with the page.
 */
public class Section extends RelativeLayout implements ScaleAbleObject {

	String DEV = "Section";

	/**
	 * The attributes of the section as read from the book index (FormatterType, ImageFileName,
	 * InitialTargetSize.Width/Height, ...).
	 */
	public HashMap<String, Object> sectionDictionary;

	public Section(Context context) {
		super(context);
		sectionDictionary = new HashMap<String, Object>();
	}

	/**
	 * Replaces the user notes of the section. A section without a whiteboard keeps no notes.
	 */
	public void initialUserCreateObjectDicArr(List<HashMap<String, Object>> userCreateObjectDictionaryArray) {
		Log.d(DEV, "initialUserCreateObjectDicArr: this section keeps no notes");
	}

	/**
	 * The Identifier attribute of the section, or null when the index gives none.
	 */
	public String getIdentifier() {
		// A null dictionary and a missing key both give null.
		if (sectionDictionary != null && sectionDictionary.get("Identifier") != null)
			return sectionDictionary.get("Identifier").toString();
		return null;
	}

	/**
	 * What the section shows, drawn into a bitmap of its current size; null before the first
	 * layout, when the section has no size yet.
	 */
	public Bitmap getImage() {
		// Bitmap.createBitmap throws for a zero width or height, which a section has until it is
		// laid out.
		if (getWidth() <= 0 || getHeight() <= 0)
			return null;
		// ARGB_8888 takes four bytes per pixel, so 1024 x 768 is about 3 MB. Every call makes a
		// new bitmap for the caller.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The ImageFileName attribute (the page picture), or "" when the section has none.
	 */
	public String getImagePath() {
		if (sectionDictionary != null && sectionDictionary.get("ImageFileName") != null)
			return sectionDictionary.get("ImageFileName").toString();
		return "";
	}

	/*
	 * Media of the page. The base section plays none.
	 */
	public void autoPlayMedia() {
	}

	public void autoPlayMovie() {
	}

	/**
	 * Positions of the videos on the section; null when it has no video list.
	 */
	public List<RelativeLayout.LayoutParams> getVideoPosition() {
		return null;
	}

	public void stopMedia() {
	}

	public void releaseVideo() {
	}

	public void releaseMedia() {
	}

	public void releaseAdditionalObject() {
	}

	public void reStoreObject() {
	}

	/*
	 * Objects inserted by the user. Only a section with a whiteboard can hold them; on any other
	 * section the request is logged and dropped.
	 */
	public void addErasingPicture(String filePath) {
		Log.w(DEV, "addErasingPicture: no whiteboard on this section, " + filePath);
	}

	public void addExternalPicture(String filePath) {
		Log.w(DEV, "addExternalPicture: no whiteboard on this section, " + filePath);
	}

	public void addStampPicture(String filePath) {
		Log.w(DEV, "addStampPicture: no whiteboard on this section, " + filePath);
	}

	public void addExternalVideo(String filePath) {
		Log.w(DEV, "addExternalVideo: no whiteboard on this section, " + filePath);
	}

	public void addAudioMemoObject(String filePath) {
		Log.w(DEV, "addAudioMemoObject: no whiteboard on this section, " + filePath);
	}

	/**
	 * The attribute maps of the user notes on the section; null for a section without notes, so
	 * the page keeps the list it already has.
	 */
	public List<HashMap<String, Object>> save() {
		return null;
	}

	/**
	 * The section fills the page: it takes the new size at the page origin and passes the size on
	 * to every child that follows the page size.
	 */
	@Override
	public void reScaling(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Before the section is added to a page it has no layout parameters, and then only its
		// children are rescaled.
		if (params != null) {
			params.width = width;
			params.height = height;
			// The margins are reset so the section stays at the page origin whatever it was given
			// before.
			if (params instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) params).leftMargin = 0;
				((ViewGroup.MarginLayoutParams) params).topMargin = 0;
			}
			setLayoutParams(params);
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Only children that implement ScaleAbleObject follow the page size; the others keep
			// their own parameters.
			if (getChildAt(i) instanceof ScaleAbleObject) {
				((ScaleAbleObject) getChildAt(i)).reScaling(width, height);
			}
		}
	}

	/**
	 * Stops what the section still runs for itself before its page goes away: running
	 * animations of the children and the touch listener, which holds the controller's handlers.
	 */
	public void release() {
		stopChildAnimations();
		setOnTouchListener(null);
	}

	/**
	 * Called before the whiteboard objects are released; their running animations are stopped
	 * first so that none ends on a released object.
	 */
	public void releaseWhiteboardObject() {
		stopChildAnimations();
	}

	public void releaseSearchObject() {
	}

	public void releaseIntroductionView() {
	}

	public void releaseAdditionalFileObject(String filePath) {
	}

	/**
	 * Drawing tools work on a whiteboard; a section without one stays as it is.
	 */
	public void enableDraw() {
	}

	/**
	 * Passes a sync command to every child that can be synchronised and has that identifier.
	 */
	public void syncWhiteBoradObject(String identifier, String command) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The try is inside the loop, so a child that throws does not keep the remaining
			// children from their command.
			try {
				// A null identifier matches no child. Two children with the same identifier both
				// get the command.
				if (child instanceof SyncAbleObject && identifier != null
						&& identifier.equals(((SyncAbleObject) child).getIdentifier())) {
					((SyncAbleObject) child).startSync(command);
				}
			} catch (Exception e) {
				Log.e(DEV, "syncWhiteBoradObject " + e.toString());
			}
		}
	}

	private void stopChildAnimations() {
		for (int i = 0; i < getChildCount(); i++) {
			// Only direct children are stopped; animations deeper in the tree are not touched.
			getChildAt(i).clearAnimation();
		}
	}
}
