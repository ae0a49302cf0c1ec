package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A mask over part of the page (MaskingRectangleObjectFormatter, or drawn in the editor with
 * ImageSection.addMaskObject), for example over the answers of an exercise: a rectangle filled with
 * its Brush colour, or the picture BackgroundXFileName when one is given. Tapping it while reading
 * takes it away (it fades out) and shows what lies under it; when the page is left it covers the
 * part again (restore, ImageSection.reStoreObject). The other screens of a synchronised classroom
 * take it away along.
 */
public class MaskObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "MaskObject";

	public ImageSection imageSection;

	private ImageView maskImage;
	private Bitmap maskBitmap = null;
	private boolean isOpened = false;

	public MaskObject(Context context)
	{
		super(context);
		maskImage = new ImageView(context);
		maskImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(maskImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initial(int parentWidth, int parentHeight)
	{
		super.initial(parentWidth, parentHeight);
		String pictureName = attributeDictionary.get("BackgroundXFileName") == null ? "" : attributeDictionary.get("BackgroundXFileName").toString();
		// The picture is loaded only when there is none. release clears maskBitmap, so the next
		// initial loads it again.
		if (maskBitmap == null && !pictureName.equals("")) {
			maskBitmap = Main.loader.LoadImage(pictureName);
			if (maskBitmap != null)
				maskImage.setImageBitmap(maskBitmap);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While editing, once opened, or while another touch mode is active, the mask takes no
		// touches; returning false on DOWN also passes on the rest of the gesture.
		if (GlobalSetting.isEditBook || isOpened || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// The mask opens on UP; DOWN is taken so that UP arrives. Only the reader's own tap sends
		// "open"; startSync does not send it again.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			open();
			sendBookSyncMessage("open");
		}
		return true;
	}

	/**
	 * Takes the mask away: it fades out and lets touches through to what lies under it.
	 */
	private void open()
	{
		if (isOpened)
			return;
		isOpened = true;
		animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// isOpened is checked again, so a restore during the fade keeps the mask visible.
				// INVISIBLE lets touches through to what lies under it.
				if (isOpened)
					setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Covers the part of the page again.
	 */
	public void restore()
	{
		// isOpened is cleared before cancel, because a cancelled animation still calls
		// onAnimationEnd, which would hide the mask.
		isOpened = false;
		animate().cancel();
		setAlpha(1f);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Commands of the other screens: "open", "restore".
	 */
	@Override
	public void startSync(String command)
	{
		// Other commands are ignored.
		if (command.equals("open"))
			open();
		else if (command.equals("restore"))
			restore();
	}

	@Override
	public void release()
	{
		// The animation is cancelled so its end listener does not run on a released mask.
		animate().cancel();
		maskImage.setImageDrawable(null);
		if (maskBitmap != null)
			maskBitmap.recycle();
		maskBitmap = null;
	}

	@Override
	public void setXFileName(String strFileName)
	{
		// Only the name is recorded; the picture is loaded at the next initial when there is none
		// yet.
		attributeDictionary.put("BackgroundXFileName", strFileName);
	}

	@Override
	public String getXFileName()
	{
		if (attributeDictionary.get("BackgroundXFileName") != null)
			return attributeDictionary.get("BackgroundXFileName").toString();
		return null;
	}
}
