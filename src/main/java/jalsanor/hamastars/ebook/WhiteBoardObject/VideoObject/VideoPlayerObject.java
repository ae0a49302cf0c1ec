package jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditableRectangleObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * The player of a page video, shared by VideoObjectV2 (reading) and VideoObjectV3 (editor and
 * notes): a play icon over a black area until it plays, tapping the video starts or stops it
 * (ClickFunction.StarVideo / StopVideo), and the VideoObjectV2.VideoScrollBar below drives the
 * VideoView. Attributes read: VideoFileName, AutoPlay ("1", "true" or a positive number),
 * SliderBar ("false" hides the control bar), isFadeout / Fadeout ("true": the bar hides three
 * seconds after playing starts and comes back when the video stops), IsPowerCam. It is an
 * EditableRectangleObject for the editing and erasing of VideoObjectV3.
 */
public abstract class VideoPlayerObject extends EditableRectangleObject implements VideoObjectInterface, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	/**
	 * The class's simple name (VideoObjectV2 or VideoObjectV3), used as the tag of the log lines.
	 */
	final String DEV = getClass().getSimpleName();

	public ImageSection imageSection;

	protected Context context;
	protected VideoView videoView;
	protected ImageView playIcon;
	protected VideoObjectV2.VideoScrollBar scrollBar;
	protected boolean fadeout = false;

	private final boolean canShowFullScreen;
	private boolean hasSlider = true;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Runnable hideBarRunnable = new Runnable() {
		@Override
		public void run() {
			// The bar is hidden only if the video is still playing after three seconds.
			if (scrollBar.isPlaying())
				scrollBar.setVisibility(View.GONE);
		}
	};

	/**
	 * @param canShowFullScreen whether the control bar has the button that shows the video on the
	 *                          whole board
	 */
	protected VideoPlayerObject(Context context, boolean canShowFullScreen)
	{
		super(context);
		this.context = context;
		this.canShowFullScreen = canShowFullScreen;
	}

	/**
	 * Reads the attributes and places the video on a page of the size given by setParent. The
	 * views inside are built the first time.
	 */
	@Override
	public void parseXml()
	{
		super.parseXml();
		// buildViews uses the size that super.parseXml set, so it has to run after it; later calls
		// reuse the same views.
		if (videoView == null)
			buildViews();
		scrollBar.setVideoFileName(getString("VideoFileName", ""));
		hasSlider = !getString("SliderBar", "true").equalsIgnoreCase("false");
		fadeout = getString("isFadeout", getString("Fadeout", "false")).equalsIgnoreCase("true");
		scrollBar.setVisibility(hasSlider ? View.VISIBLE : View.GONE);
		layoutChildren();
	}

	protected void buildViews()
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

		scrollBar = new VideoObjectV2.VideoScrollBar(context, videoView, canShowFullScreen);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(layoutParams.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(scrollBar, barParams);
		scrollBar.setOnVideoCompletion(new Runnable() {
			@Override
			public void run() {
				onVideoFinished();
			}
		});

		setOnClickListener(Main.controller.clickFunction.StarVideo);
	}

	/**
	 * The children are sized in pixels, so that the object also takes its size when it is added
	 * with WRAP_CONTENT (the full screen view centres it so).
	 */
	protected void layoutChildren()
	{
		((RelativeLayout.LayoutParams) videoView.getLayoutParams()).width = layoutParams.width;
		((RelativeLayout.LayoutParams) videoView.getLayoutParams()).height = layoutParams.height;
		((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).width = layoutParams.width;
		((RelativeLayout.LayoutParams) playIcon.getLayoutParams()).height = layoutParams.height;
		((RelativeLayout.LayoutParams) scrollBar.getLayoutParams()).width = layoutParams.width;
		// Changing the fields of the params does not lay the views out again on its own.
		requestLayout();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight)
	{
		super.reScaling(parentWidth, parentHeight);
		// Before the first parseXml there are no children to resize.
		if (videoView != null)
			layoutChildren();
	}

	@Override
	public boolean AutoPlay()
	{
		// "true" and any positive integer count, after trimming (" 2 " plays); "yes" or "0" do
		// not.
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
		// A video that is not playing sends no pause message.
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

	/**
	 * Plays from position (milliseconds; -1 goes on from where the video is).
	 */
	protected void play(int position, boolean sendSync)
	{
		playIcon.setVisibility(View.GONE);
		scrollBar.play(position);
		if (hasSlider) {
			scrollBar.setVisibility(View.VISIBLE);
			// Each play restarts the three-second fade, so the bar stays visible for three seconds
			// after the latest play.
			uiHandler.removeCallbacks(hideBarRunnable);
			if (fadeout)
				uiHandler.postDelayed(hideBarRunnable, 3000);
		}
		setOnClickListener(Main.controller.clickFunction.StopVideo);
		if (sendSync)
			sendBookSyncMessage("play," + scrollBar.getCurrentPosition());
	}

	protected void showStopped()
	{
		uiHandler.removeCallbacks(hideBarRunnable);
		playIcon.setVisibility(View.VISIBLE);
		if (hasSlider)
			scrollBar.setVisibility(View.VISIBLE);
		setOnClickListener(Main.controller.clickFunction.StarVideo);
	}

	/**
	 * The video has played to its end (it is back at the start).
	 */
	protected void onVideoFinished()
	{
		showStopped();
	}

	@Override
	public void release()
	{
		DebugMessage.functionLog(DEV, "release");
		uiHandler.removeCallbacks(hideBarRunnable);
		// scrollBar is null when parseXml never ran; there is nothing to release then.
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
				// A missing or unreadable number leaves -1: "play" then resumes from where the
				// video is, and "seek" is ignored.
				position = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
			}
		}
		if (parts[0].equals("play")) {
			// No sync is sent back, so a received command is never echoed to the other screens.
			play(position, false);
		} else if (parts[0].equals("pause")) {
			scrollBar.pause();
			// The seek comes after the pause, so the video stops exactly where the sender stopped.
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
}
