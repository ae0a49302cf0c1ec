package jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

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
public class VideoObjectV3 extends RectangleObject implements VideoObjectInterface, UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "VideoObjectV3";

	public ImageSection imageSection;
	public int page;

	protected Context context;
	protected VideoView videoView;
	protected ImageView playIcon;
	protected VideoObjectV2.VideoScrollBar scrollBar;

	private boolean hasSlider = true;
	private boolean fadeout = false;
	private boolean shouldDelete = false;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Runnable hideBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (scrollBar.isPlaying())
				scrollBar.setVisibility(View.GONE);
		}
	};

	public VideoObjectV3(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Reads the attributes and places the video on a page of the size given by setParent.
	 */
	@Override
	public void parseXml()
	{
		super.parseXml();
		if (videoView == null)
			buildViews();
		scrollBar.setVideoFileName(getString("VideoFileName", ""));
		hasSlider = !getString("SliderBar", "true").equalsIgnoreCase("false");
		fadeout = getString("isFadeout", getString("Fadeout", "false")).equalsIgnoreCase("true");
		scrollBar.setVisibility(hasSlider ? View.VISIBLE : View.GONE);
		layoutChildren();
	}

	private void buildViews()
	{
		setBackgroundColor(Color.BLACK);

		videoView = new VideoView(context);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(videoView, videoParams);

		playIcon = new ImageView(context);
		playIcon.setImageBitmap(LoadAssetsImage.loadBitmap("videostart.png"));
		playIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
		iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(playIcon, iconParams);

		scrollBar = new VideoObjectV2.VideoScrollBar(context, videoView, false);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(scrollBar, barParams);
		scrollBar.setOnVideoCompletion(new Runnable() {
			@Override
			public void run() {
				showStopped();
			}
		});

		setOnClickListener(Main.controller.clickFunction.StarVideo);
	}

	private void layoutChildren()
	{
		((RelativeLayout.LayoutParams) videoView.getLayoutParams()).width = layoutParams.width;
		((RelativeLayout.LayoutParams) videoView.getLayoutParams()).height = layoutParams.height;
		((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).width = layoutParams.width;
		((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).height = layoutParams.height;
		((RelativeLayout.LayoutParams) scrollBar.getLayoutParams()).width = layoutParams.width;
		requestLayout();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight)
	{
		super.reScaling(parentWidth, parentHeight);
		if (videoView != null)
			layoutChildren();
	}

	@Override
	public boolean AutoPlay()
	{
		String auto = getString("AutoPlay", "0").trim();
		boolean autoPlay = auto.equalsIgnoreCase("true");
		try {
			autoPlay = autoPlay || Integer.parseInt(auto) > 0;
		} catch (NumberFormatException e) {
		}
		if (autoPlay)
			play(-1, false);
		return autoPlay;
	}

	@Override
	public void startVideo()
	{
		play(-1, true);
	}

	public void pauseVideo()
	{
		if (!scrollBar.isPlaying())
			return;
		scrollBar.pause();
		showStopped();
		sendBookSyncMessage("pause," + scrollBar.getCurrentPosition());
	}

	@Override
	public void stopVideo()
	{
		scrollBar.stop();
		showStopped();
		sendBookSyncMessage("stop");
	}

	private void play(int position, boolean sendSync)
	{
		playIcon.setVisibility(View.GONE);
		scrollBar.play(position);
		if (hasSlider) {
			scrollBar.setVisibility(View.VISIBLE);
			uiHandler.removeCallbacks(hideBarRunnable);
			if (fadeout)
				uiHandler.postDelayed(hideBarRunnable, 3000);
		}
		setOnClickListener(Main.controller.clickFunction.StopVideo);
		if (sendSync)
			sendBookSyncMessage("play," + scrollBar.getCurrentPosition());
	}

	private void showStopped()
	{
		uiHandler.removeCallbacks(hideBarRunnable);
		playIcon.setVisibility(View.VISIBLE);
		if (hasSlider)
			scrollBar.setVisibility(View.VISIBLE);
		setOnClickListener(Main.controller.clickFunction.StarVideo);
	}

	@Override
	public void release()
	{
		DebugMessage.functionLog(DEV, "release");
		uiHandler.removeCallbacks(hideBarRunnable);
		if (scrollBar != null) {
			scrollBar.releasePlayer();
			showStopped();
		}
	}

	@Override
	public boolean isPowerCam()
	{
		String value = getString("IsPowerCam", "0");
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	/**
	 * Commands of the other screens: "play,<ms>", "pause,<ms>", "stop", "seek,<ms>".
	 */
	@Override
	public void startSync(String command)
	{
		DebugMessage.informationLog(DEV, "startSync", command);
		String[] parts = command.split(",");
		int position = -1;
		if (parts.length > 1) {
			try {
				position = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
			}
		}
		if (parts[0].equals("play")) {
			play(position, false);
		} else if (parts[0].equals("pause")) {
			scrollBar.pause();
			if (position >= 0)
				scrollBar.seekTo(position);
			showStopped();
		} else if (parts[0].equals("stop")) {
			scrollBar.stop();
			showStopped();
		} else if (parts[0].equals("seek") && position >= 0) {
			scrollBar.seekTo(position);
		}
	}

	@Override
	public void sendBookSyncMessage(String message)
	{
		if (Config.screenSynchronousEnable)
			if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)
				Main.controller.sendBookSyncMessage(page + "," + getIdentifier() + "," + message);
	}

	/**
	 * Deletes the stored video (the file itself and its ".dat" copy); the attributes stay.
	 */
	public void deleteSourceFile()
	{
		String fileName = getString("VideoFileName", "");
		if (fileName.equals(""))
			return;
		release();
		File file = new File(Main.loader.getFilePath(fileName));
		if (file.exists() && file.delete())
			DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + file.getPath());
		if (file.getPath().lastIndexOf(".") > 0) {
			File datFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".dat");
			if (datFile.exists() && datFile.delete())
				DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + datFile.getPath());
		}
	}

	@Override
	public void setLayerIndex(int index)
	{
		attributeDictionary.put("LayerIndex", index);
	}

	/**
	 * A user object is only erased while the book is edited, or when it is a note of the page.
	 */
	private boolean canBeErased()
	{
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
		scrollBar.setVideoFileName(strFileName);
	}

	@Override
	public String getXFileName()
	{
		return getString("VideoFileName", null);
	}

	@Override
	public void setLayout(int x, int y, int width, int height)
	{
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.width = width;
		layoutParams.height = height;
		if (parentWidth > 0 && parentHeight > 0) {
			scaleX = (double) x / parentWidth;
			scaleY = (double) y / parentHeight;
			scaleW = (double) width / parentWidth;
			scaleH = (double) height / parentHeight;
		}
		layoutChildren();
	}

	@Override
	public void hitTest(Rect rect)
	{
		if (!canBeErased() || getVisibility() != View.VISIBLE)
			return;
		Rect thisRect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
		shouldDelete = Rect.intersects(rect, thisRect);
		if (shouldDelete) {
			AlphaAnimation dim = new AlphaAnimation(0.7f, 0.7f);
			dim.setDuration(0);
			dim.setFillAfter(true);
			startAnimation(dim);
		} else {
			clearAnimation();
		}
	}

	@Override
	public HashMap<String, Object> getAttribute()
	{
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layoutParams.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layoutParams.topMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;
	}

	@Override
	public boolean deleteAsk()
	{
		return true;
	}

	@Override
	public void setShouldDelete(boolean canDelete)
	{
		shouldDelete = canDelete;
	}

	@Override
	public boolean shouldDelete()
	{
		return shouldDelete;
	}

	@Override
	public void cancleDelete()
	{
		shouldDelete = false;
		clearAnimation();
	}

	private String getString(String key, String defaultValue)
	{
		if (attributeDictionary == null || attributeDictionary.get(key) == null)
			return defaultValue;
		return attributeDictionary.get(key).toString();
	}
}
