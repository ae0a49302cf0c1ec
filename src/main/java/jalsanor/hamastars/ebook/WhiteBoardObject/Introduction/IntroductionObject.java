package jalsanor.hamastars.ebook.WhiteBoardObject.Introduction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.utility.ClickOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * @file IntroductionObject.java
 *
 * @brief An introduction on a book page (IntroductionObjectFormatter): a spot (its BoundaryPoint
 * bounds, showing the picture XFileName when the book gives one) that opens a window about
 * something on the page.
 *
 * Keys: Title, Content (the text, HTML), XFileNameList (pictures, maps with XFileName), XFileName
 * (the spot's picture). An introduction with text opens IntroductionViewVer3 (title, text and
 * pictures); one with pictures only opens IntroductionView, which shows the pictures one after the
 * other. A tap opens the window and a second tap closes it. The page's videos stop when a window
 * opens. Opening and closing are mirrored on the other screens of a synchronised classroom
 * ("open" / "close"; ImageSection.openIntroductionObject / closeIntroductionObject do the same
 * from the sync receiver and from attached-file sequences).
 */
public class IntroductionObject extends RectangleObject implements SyncAbleObject, ReleaseAbleObject {

	private final String DEV = "IntroductionObject";

	public ImageSection imageSection = null;
	public int page = 0;
	public String Identifier = "";
	/** The window of the introduction is open. */
	public boolean visible = false;

	private int outParentWidth = 0, outParentHeight = 0;
	private ViewGroup parentView = null;
	private List<VideoObjectInterface> videoObjectList = null;
	private IntroductionViewVer3 introductionViewVer3 = null;
	private IntroductionView introductionView = null;
	private ImageView iconView = null;
	private Bitmap iconBitmap = null;
	private ImageView highlightView = null;

	public IntroductionObject(Context context) {
		super(context);
	}

	/**
	 * Size of the page the windows open over.
	 */
	public void setOutParent(int width, int height) {
		outParentWidth = width;
		outParentHeight = height;
	}

	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		// Identifier is kept for the sync messages, which name the object by it.
		Identifier = getIdentifier();
		// Without an earlier setOutParent, the windows open over the object's own page size.
		if (outParentWidth <= 0 || outParentHeight <= 0)
			setOutParent(parentWidth, parentHeight);
		// Checking iconView keeps a second initial from adding a second icon.
		if (iconView == null && attributeDictionary.get("XFileName") != null) {
			iconBitmap = Main.loader.LoadImage(attributeDictionary.get("XFileName").toString());
			if (iconBitmap != null) {
				iconView = new ImageView(getContext());
				iconView.setScaleType(ImageView.ScaleType.FIT_XY);
				iconView.setImageBitmap(iconBitmap);
				addView(iconView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}
		// The highlight exists only when Config.clickHighlight is set. The touch code checks it
		// for null.
		if (highlightView == null && Config.clickHighlight) {
			highlightView = new ImageView(getContext());
			highlightView.setScaleType(ImageView.ScaleType.FIT_XY);
			highlightView.setImageBitmap(LoadAssetsImage.loadBitmap("clickhighlight.png"));
			highlightView.setVisibility(INVISIBLE);
			addView(highlightView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The view the windows are put into (the page).
	 */
	public void setParentView(ImageSection parentView) {
		this.parentView = parentView;
		// An ImageSection already set is kept.
		if (imageSection == null)
			imageSection = parentView;
	}

	public void setVideoObjectListV2(List<VideoObjectInterface> videoObjectList) {
		this.videoObjectList = videoObjectList;
	}

	/**
	 * Opens the window with the introduction's title, text and pictures.
	 */
	public void openIntroductionViewVer3(boolean fromScreenSync) {
		if (parentView == null)
			return;
		// The picture show is closed first, so only one window is open at a time.
		closeIntroductionView();
		stopVideos();
		if (introductionViewVer3 == null) {
			introductionViewVer3 = new IntroductionViewVer3(getContext());
			introductionViewVer3.setIntroductionObject(this);
		}
		// initial runs on every opening, so the window shows the present attributes.
		introductionViewVer3.initial(attributeDictionary, outParentWidth, outParentHeight);
		// A view that already has a parent cannot be added again; addView would throw
		// IllegalStateException.
		if (introductionViewVer3.getParent() == null)
			parentView.addView(introductionViewVer3);
		introductionViewVer3.setVisibility(VISIBLE);
		introductionViewVer3.bringToFront();
		visible = true;
		// A window opened from a sync message does not send it back to the other screens.
		if (!fromScreenSync)
			sendBookSyncMessage("open");
	}

	public void closeIntroductionViewVer3(boolean fromScreenSync) {
		if (introductionViewVer3 != null && introductionViewVer3.getParent() != null) {
			// The window is released before it is removed from the page.
			introductionViewVer3.release();
			((ViewGroup) introductionViewVer3.getParent()).removeView(introductionViewVer3);
		}
		closeIntroductionView();
		// This also closes the picture show, so visible is false whichever window was open.
		visible = false;
		if (!fromScreenSync)
			sendBookSyncMessage("close");
	}

	/**
	 * A window closed by its own close button.
	 */
	void windowClosed() {
		closeIntroductionViewVer3(false);
	}

	@Override
	public void startSync(String command) {
		Log.d(DEV, "startSync " + command);
		// Any other command is ignored.
		if (command.equals("open"))
			openWindow(true);
		else if (command.equals("close"))
			closeIntroductionViewVer3(true);
	}

	@Override
	public void sendBookSyncMessage(String message) {
		// These are the same conditions as EditableRectangleObject.sendBookSyncMessage, with page
		// and Identifier set by this class.
		if (Config.screenSynchronousEnable
				&& (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable))
			Main.controller.sendBookSyncMessage(page + "," + Identifier + "," + message);
	}

	@Override
	public void release() {
		// Closes with fromScreenSync true, so releasing sends no "close" to the other screens.
		closeIntroductionViewVer3(true);
		if (iconView != null)
			iconView.setImageDrawable(null);
		// The icon view lets go of the bitmap first, so it never draws a recycled one.
		if (iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (highlightView != null)
				ClickOperation.showHighLight(highlightView);
			// Claiming the press is needed for the lift to arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			if (highlightView != null)
				ClickOperation.hideHighLight(highlightView);
			// Only a lift inside the bounds, edges included, opens or closes. Dragging off the
			// spot and lifting does nothing.
			if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
				if (visible)
					closeIntroductionViewVer3(false);
				else
					openWindow(false);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (highlightView != null)
				ClickOperation.hideHighLight(highlightView);
			return true;
		}
		return true;
	}

	/**
	 * The pictures of the introduction, in the book's order.
	 */
	@SuppressWarnings("rawtypes")
	ArrayList<String> getPictureNames() {
		ArrayList<String> names = new ArrayList<String>();
		// A value that is not a list gives no pictures. Items without an XFileName are skipped.
		if (attributeDictionary.get("XFileNameList") instanceof List) {
			for (Object item : (List) attributeDictionary.get("XFileNameList")) {
				if (item instanceof HashMap && ((HashMap) item).get("XFileName") != null)
					names.add(((HashMap) item).get("XFileName").toString());
			}
		}
		return names;
	}

	private boolean hasText() {
		// Text of blanks only counts as no text.
		return attributeDictionary.get("Content") != null && attributeDictionary.get("Content").toString().trim().length() > 0;
	}

	private void openWindow(boolean fromScreenSync) {
		// The picture show opens only for pictures without text. Text, or neither text nor
		// pictures, opens IntroductionViewVer3.
		if (hasText() || getPictureNames().isEmpty())
			openIntroductionViewVer3(fromScreenSync);
		else
			openIntroductionView(fromScreenSync);
	}

	/**
	 * Opens the picture show of an introduction that has pictures only.
	 */
	private void openIntroductionView(boolean fromScreenSync) {
		if (parentView == null)
			return;
		stopVideos();
		if (introductionView == null)
			introductionView = new IntroductionView(getContext());
		introductionView.initial(this, getPictureNames(), outParentWidth, outParentHeight);
		if (introductionView.getParent() == null)
			parentView.addView(introductionView);
		introductionView.bringToFront();
		visible = true;
		if (!fromScreenSync)
			sendBookSyncMessage("open");
	}

	private void closeIntroductionView() {
		if (introductionView != null && introductionView.getParent() != null) {
			introductionView.stop();
			((ViewGroup) introductionView.getParent()).removeView(introductionView);
		}
	}

	private void stopVideos() {
		if (videoObjectList == null)
			return;
		for (VideoObjectInterface videoObject : videoObjectList) {
			// A video that fails to stop does not keep the others from stopping.
			try {
				videoObject.stopVideo();
			} catch (Exception e) {
				Log.e(DEV, "stopVideo " + e.toString());
			}
		}
	}
}
