package jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.io.File;

import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A video that can be edited and deleted: the book's videos while the book is edited, and the
 * videos a reader adds to a page as notes (ImageSection.addExternalVideo, and the
 * VideoObjectFormatter entries of the notes). It plays like VideoObjectV2 (tap to start or stop,
 * the VideoObjectV2.VideoScrollBar below) but is never shown on the whole board. As a user object
 * it reports its place for saving (getAttribute), takes part in erasing (hitTest) and undo
 * (setLayout), and deletes its video file when it is deleted for good (deleteSourceFile).
 * Attributes read: VideoFileName, AutoPlay, SliderBar, isFadeout / Fadeout, IsPowerCam (see
 * VideoObjectV2).
 */
public class VideoObjectV3 extends VideoPlayerObject implements UserCreateObject
{
	public VideoObjectV3(Context context)
	{
		// false: a VideoObjectV3 never gets the full screen button.
		super(context, false);
	}

	/**
	 * Deletes the stored video (the file itself and its ".dat" copy); the attributes stay.
	 */
	public void deleteSourceFile()
	{
		String fileName = getString("VideoFileName", "");
		if (fileName.equals(""))
			return;
		// The player and any decrypted temporary copy are let go before their source files are
		// deleted.
		release();
		File file = new File(Main.loader.getFilePath(fileName));
		if (file.exists() && file.delete())
			DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + file.getPath());
		// The ".dat" copy shares the base name: "clip.mp4" also removes "clip.dat".
		if (file.getPath().lastIndexOf(".") > 0) {
			File datFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".dat");
			if (datFile.exists() && datFile.delete())
				DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + datFile.getPath());
		}
	}

	/**
	 * A user object is only erased while the book is edited, or when it is a note of the page.
	 */
	private boolean canBeErased()
	{
		// Outside editing, only videos in the page's own list of user objects can be erased.
		return GlobalSetting.isEditBook || (imageSection != null && imageSection.userCreateObjectList != null && imageSection.userCreateObjectList.contains(this));
	}

	@Override
	public void erase()
	{
		release();
	}

	@Override
	public void setXFileName(String strFileName)
	{
		attributeDictionary.put("VideoFileName", strFileName);
		// The bar gets the new name as well, which releases the old video, so the next play loads
		// the new file.
		scrollBar.setVideoFileName(strFileName);
	}

	@Override
	public String getXFileName()
	{
		// null, not an empty string, when no file has been set.
		return getString("VideoFileName", null);
	}

	@Override
	public void setLayout(int x, int y, int width, int height)
	{
		super.setLayout(x, y, width, height);
		// The children are sized in pixels, so they have to follow the new size.
		layoutChildren();
	}

	@Override
	public void hitTest(Rect rect)
	{
		if (!canBeErased() || getVisibility() != View.VISIBLE)
			return;
		// The mark dims the video to 0.7 while it is under the eraser.
		markIfHit(rect, 0.7f);
	}
}
