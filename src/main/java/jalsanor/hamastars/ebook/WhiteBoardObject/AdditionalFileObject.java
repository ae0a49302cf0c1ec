package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MediaPlayController;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.MediaPlayerView;

/**
 * A file attached to a page (AdditionalFileObjectFormatter): a sound, a video, a picture or a
 * document, shown as an area or an icon of the page. Tapping it opens the file, tapping it again
 * while it plays closes it. Sounds play in the app with the player bar (MediaPlayController
 * additionMusicController, MediaPlayerView); videos and pictures play in the app when
 * Config.additionalFileNotUseIntent is set (on the full screen view, or in the page when
 * Config.isParentViewMethodEnable gives a parent view); everything else opens in another app
 * (ClickFunction.AdditionalFileOpenByOutterAPP). Only one attached file of the page plays at a
 * time. A page can play its attached files one after the other (ImageSection
 * .playAdditionalFileObject): each file that ends opens the next one of the list.
 * Attributes read: PathFileName (the file, stored as <Resource>/<name> or <base>.dat),
 * BackgroundXFileName (icon picture, may be empty), Brush (the area's colour when idle),
 * PlayingStateShow ("1": the area and its EmptyObject areas are coloured while the file plays),
 * PlayingStateColor (that colour, ARGB integer; default translucent yellow), Title (text shown
 * with an attached picture).
 */
public class AdditionalFileObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "AdditionalFileObject";

	/**
	 * Compared with the lower-case extension from getFileType; an extension in none of the lists
	 * opens in another app.
	 */
	private static final String[] AUDIO_TYPES = { "mp3", "wav", "m4a", "aac", "ogg", "amr", "mid", "midi", "wma" };
	private static final String[] VIDEO_TYPES = { "mp4", "m4v", "3gp", "mov", "avi", "wmv", "mkv", "webm" };
	private static final String[] PICTURE_TYPES = { "jpg", "jpeg", "png", "gif", "bmp" };

	/** 物件放在容器(不是頁面)裡時，容器的名稱；放在頁面上時為空字串 */
	public String parentParams = "";
	public String Identifier = "";
	/** 檔案是否正在開啟(播放)中 */
	public boolean isOpening = false;
	/** 播放時是否以顏色標示(PlayingStateShow，或依序播放時) */
	public boolean isShowPlayingState = false;
	/** 檔案在書中資源資料夾的路徑 */
	public String filePath = null;
	/** 屬於此檔案的EmptyObject區域，播放時一起標示 */
	public List<EmptyObject> childrenList = null;

	private Context context;
	private ImageSection thisRelativeLayout = null;
	private ImageSection parentView = null;
	private ImageSection imageSection = null;
	private List<VideoObjectInterface> videoObjectListV2 = null;
	private MediaPlayerView mediaPlayerView = null;
	private ImageView iconView;
	private String pathFileName = "";
	/**
	 * ARGB; kept when PlayingStateColor is missing or not a number.
	 */
	private int playingStateColor = 0x66FFFF00;
	private ArrayList<String> sequenceList = null;
	private VideoObjectV2 playingVideo = null;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public AdditionalFileObject(Context context)
	{
		super(context);
		this.context = context;
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Children draw above the background, so the playing colour behind the icon does not hide
		// it.
		addView(iconView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The page section the object is placed in (its size is the size given to initial).
	 */
	public void setThisRelativeLayout(ImageSection thisRelativeLayout)
	{
		this.thisRelativeLayout = thisRelativeLayout;
	}

	/**
	 * The view that in-app players are shown in instead of the full screen view
	 * (Config.isParentViewMethodEnable).
	 */
	public void setParentView(ImageSection parentView)
	{
		this.parentView = parentView;
	}

	/**
	 * The page's videos; they are stopped before the attached file plays.
	 */
	public void setVideoObjectListV2(List<VideoObjectInterface> videoObjectListV2)
	{
		this.videoObjectListV2 = videoObjectListV2;
	}

	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
	}

	public void setMediaPlayerView(MediaPlayerView mediaPlayerView)
	{
		this.mediaPlayerView = mediaPlayerView;
	}

	@Override
	public void initial(int parentWidth, int parentHeight)
	{
		super.initial(parentWidth, parentHeight);
		Identifier = getIdentifier();
	}

	/**
	 * The idle colour (Brush) is the view's background, so that the playing colour can take its
	 * place and be taken away again; the rectangle itself only draws its border.
	 */
	@Override
	public void setColor()
	{
		setBackgroundColor(color);
	}

	/**
	 * A picture given as background (the icon of the file) is shown in the icon view, so that the
	 * playing colour, which is the view's background, does not replace it.
	 */
	@Override
	public void setBackground(Drawable background)
	{
		if (iconView != null && background instanceof BitmapDrawable)
			iconView.setImageDrawable(background);
		else
			super.setBackground(background);
	}

	/**
	 * Reads the file and its look: where the file lies, its icon and how it shows that it plays.
	 */
	public void AdditionalFileInitial()
	{
		pathFileName = getString("PathFileName", "");
		if (!pathFileName.equals(""))
			filePath = Main.loader.LoadMedia(pathFileName);
		String playingStateShow = getString("PlayingStateShow", "0");
		// "1" or "true" in any case turns it on; any other value leaves it off.
		isShowPlayingState = playingStateShow.equals("1") || playingStateShow.equalsIgnoreCase("true");
		try {
			if (attributeDictionary.get("PlayingStateColor") != null)
				playingStateColor = (int) Long.parseLong(attributeDictionary.get("PlayingStateColor").toString().trim());
		} catch (NumberFormatException e) {
		}
		String backgroundXFileName = getString("BackgroundXFileName", "");
		if (!backgroundXFileName.equals("")) {
			Bitmap icon = Main.loader.LoadImage(backgroundXFileName);
			// When the picture cannot be loaded there is no icon and only the Brush colour shows.
			if (icon != null)
				iconView.setImageBitmap(icon);
		}
		setTag(pathFileName);
	}

	public boolean getIsShowPlayingState()
	{
		return isShowPlayingState;
	}

	/**
	 * The colour of the area while the file does not play (Brush).
	 */
	public int getPlayingStateInitBrushColor()
	{
		return color;
	}

	private ImageSection getSection()
	{
		return imageSection != null ? imageSection : thisRelativeLayout;
	}

	/**
	 * Opens the file. sendSync: the user opened it here, so the other screens of a synchronised
	 * classroom open it too.
	 */
	public void openAdditionalFile(boolean sendSync)
	{
		DebugMessage.informationLog(DEV, "openAdditionalFile", Identifier + " " + pathFileName);
		if (pathFileName.equals(""))
			return;
		if (sendSync)
			sendBookSyncMessage("open");
		ImageSection section = getSection();
		// 同一時間只播放一個附加檔案
		if (section != null && filePath != null)
			section.releaseAdditionalFileObject(filePath);

		String type = getFileType();
		if (contains(AUDIO_TYPES, type)) {
			playSound();
		} else if (contains(VIDEO_TYPES, type) && Config.additionalFileNotUseIntent) {
			playVideo();
		} else if (contains(PICTURE_TYPES, type) && Config.additionalFileNotUseIntent) {
			endSequence();
			if (section != null)
				section.callFileLinkPicture(pathFileName, getString("Title", ""));
		} else {
			endSequence();
			// The handler is given only this view; the tag carries the file name with it.
			setTag(pathFileName);
			Main.controller.clickFunction.AdditionalFileOpenByOutterAPP.onClick(this);
		}
	}

	/**
	 * Opens the file as one of the page's files played in turn; when it ends, the next file of
	 * fileItemList (Identifiers) opens.
	 */
	public void openAdditionalFileBySequensePlay(boolean sendSync, ArrayList<String> fileItemList)
	{
		sequenceList = fileItemList;
		openAdditionalFile(sendSync);
	}

	/**
	 * Closes the file (stops the sound or the video). sendSync: the user closed it here; it is
	 * closed on the other screens too, and the page stops playing its files in turn.
	 */
	public void closeAdditionalFile(boolean sendSync)
	{
		DebugMessage.informationLog(DEV, "closeAdditionalFile", Identifier);
		MediaPlayController musicController = Main.controller.additionMusicController;
		// The shared player is stopped only when it plays this object, so closing one file leaves
		// another's sound alone.
		if (musicController.additionalMusicObject == this) {
			musicController.stopAdditionalMusic();
			musicController.stopSound();
			if (mediaPlayerView != null)
				mediaPlayerView.stop();
		}
		if (playingVideo != null) {
			VideoObjectV2 video = playingVideo;
			// Cleared before release, so a close message from this video finds playingVideo !=
			// video and does not open the next file.
			playingVideo = null;
			video.release();
			ViewGroup container = (ViewGroup) video.getParent();
			if (container != null) {
				container.removeView(video);
				if (container == Main.controller.fullScreenView)
					container.setVisibility(View.GONE);
			}
		}
		isOpening = false;
		hidePlayingState();
		// The list is dropped, so a close never moves on to the next file.
		sequenceList = null;
		// Only a user's close stops the page's sequence; release and a remote close leave
		// isPlayingAdditionalFileObject as it is.
		if (sendSync) {
			sendBookSyncMessage("close");
			if (getSection() != null)
				getSection().isPlayingAdditionalFileObject = false;
		}
	}

	private void playSound()
	{
		stopPageVideos();
		final MediaPlayController musicController = Main.controller.additionMusicController;
		// Another object's sound is stopped first: one attached sound at a time.
		if (musicController.additionalMusicObject != null && musicController.additionalMusicObject != this)
			musicController.stopAdditionalMusic();
		// A sound that does not load leaves isOpening false and no playing colour.
		if (!musicController.loadSound(pathFileName))
			return;
		isOpening = true;
		showPlayingState();
		musicController.playSound(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// State and views are changed on the main thread.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The player may already belong to another object; its sound is then left
						// alone.
						if (musicController.additionalMusicObject == AdditionalFileObject.this)
							musicController.stopAdditionalMusic();
						if (mediaPlayerView != null)
							mediaPlayerView.stop();
						isOpening = false;
						hidePlayingState();
						continueSequence();
					}
				});
			}
		}, this);
	}

	/**
	 * Plays the video in the app, filling the full screen view (or the parent view), with a close
	 * button; it closes by itself at its end.
	 */
	private void playVideo()
	{
		stopPageVideos();
		final ViewGroup container = (Config.isParentViewMethodEnable && parentView != null) ? parentView : Main.controller.fullScreenView;
		if (container == null)
			return;
		// Before layout the container's size is 0; the screen size is used then.
		int width = container.getWidth() > 0 ? container.getWidth() : Config.ScreenWidth;
		int height = container.getHeight() > 0 ? container.getHeight() : Config.ScreenHeight;

		HashMap<String, Object> attribute = new HashMap<String, Object>();
		// The video fills the container from its top left; e.g. a 1280×800 container gives a
		// 1280×800 video at 0,0.
		attribute.put("BoundaryPoint.Bounds.Location.X", 0);
		attribute.put("BoundaryPoint.Bounds.Location.Y", 0);
		attribute.put("BoundaryPoint.Bounds.Size.Width", width);
		attribute.put("BoundaryPoint.Bounds.Size.Height", height);
		attribute.put("InitialTargetSize.Width", width);
		attribute.put("InitialTargetSize.Height", height);
		attribute.put("Identifier", Identifier);
		attribute.put("VideoFileName", pathFileName);
		attribute.put("AutoPlay", "1");
		attribute.put("Fadeout", "true");

		final VideoObjectV2 video = new VideoObjectV2(context);
		video.showCloseBtn = true;
		video.initialParentView = container;
		video.finishCloseHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message from a video that was closed or replaced meanwhile is ignored.
				if (playingVideo != video)
					return;
				playingVideo = null;
				if (container == Main.controller.fullScreenView)
					container.setVisibility(View.GONE);
				isOpening = false;
				hidePlayingState();
				continueSequence();
			}
		};
		video.setPage(page);
		video.setAttributeDictionary(attribute);
		video.setParent(width, height);
		video.parseXml();
		container.addView(video);
		if (container == Main.controller.fullScreenView) {
			container.setBackgroundColor(Color.BLACK);
			container.setVisibility(View.VISIBLE);
		}
		// Container and video come to the front so that they cover the page.
		container.bringToFront();
		video.bringToFront();
		// Set before AutoPlay so that a close coming from playback matches it.
		playingVideo = video;
		isOpening = true;
		showPlayingState();
		video.AutoPlay();
	}

	private void stopPageVideos()
	{
		if (videoObjectListV2 == null)
			return;
		for (VideoObjectInterface video : videoObjectListV2)
			video.stopVideo();
	}

	/**
	 * After a file played to its end: the next file of the page's list opens, unless this was the
	 * last one or the page has stopped playing its files.
	 */
	private void continueSequence()
	{
		if (sequenceList == null)
			return;
		ArrayList<String> list = sequenceList;
		// Cleared before moving on, so the same file never continues the sequence twice.
		sequenceList = null;
		ImageSection section = getSection();
		// The page may have stopped playing in turn (the user closed a file); then nothing more
		// opens.
		if (section == null || !section.isPlayingAdditionalFileObject)
			return;
		// The last Identifier of the list ends the sequence: with [A, B, C], C ending stops it.
		if (list.isEmpty() || list.get(list.size() - 1).equals(Identifier)) {
			section.isPlayingAdditionalFileObject = false;
			return;
		}
		section.playAdditionalFileObject(list, Identifier);
	}

	/**
	 * A file that does not tell when it ends (a picture, a document in another app) ends the
	 * page's playing of files in turn.
	 */
	private void endSequence()
	{
		if (sequenceList != null) {
			sequenceList = null;
			if (getSection() != null)
				getSection().isPlayingAdditionalFileObject = false;
		}
	}

	private void showPlayingState()
	{
		// Without PlayingStateShow nothing is coloured; hidePlayingState still restores Brush.
		if (!isShowPlayingState)
			return;
		setBackgroundColor(playingStateColor);
		// Collected again each time, so areas added since the last play are coloured too.
		collectChildren();
		for (EmptyObject child : childrenList)
			child.showBgColor(playingStateColor);
	}

	private void hidePlayingState()
	{
		// Restored to Brush every time, whether or not the playing colour was shown.
		setBackgroundColor(getPlayingStateInitBrushColor());
		if (childrenList != null)
			for (EmptyObject child : childrenList)
				child.hideBgColor();
	}

	/**
	 * The EmptyObject areas of the page whose ParentIdentifier is this file.
	 */
	private void collectChildren()
	{
		childrenList = new ArrayList<EmptyObject>();
		ImageSection section = getSection();
		if (section == null || section.whiteBoardObjectList == null)
			return;
		for (Object object : section.whiteBoardObjectList) {
			// getParentIdentifier must not return null here.
			if (object instanceof EmptyObject && ((EmptyObject) object).getParentIdentifier().equals(Identifier))
				childrenList.add((EmptyObject) object);
		}
	}

	private String getFileType()
	{
		// No dot gives "", which is in no list and so opens in another app; "a.MP3 " gives "mp3".
		if (pathFileName.lastIndexOf(".") < 0)
			return "";
		return pathFileName.substring(pathFileName.lastIndexOf(".") + 1).trim().toLowerCase(Locale.US);
	}

	private static boolean contains(String[] types, String type)
	{
		for (String item : types)
			if (item.equals(type))
				return true;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While editing, or while another touch mode is active, touches go through to the page.
		if (GlobalSetting.isEditBook || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN is consumed so that UP comes to this view.
				return true;
			case MotionEvent.ACTION_UP:
				// UP counts only inside the view, so dragging off cancels the tap; e.g. width 100
				// and x 120 do nothing.
				if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= getWidth() && event.getY() <= getHeight()) {
					if (isOpening)
						closeAdditionalFile(true);
					else
						openAdditionalFile(true);
				}
				return true;
		}
		return true;
	}

	/**
	 * Closes the file if it plays (the page is released, or another attached file opens).
	 */
	@Override
	public void release()
	{
		if (isOpening)
			closeAdditionalFile(false);
	}

	/**
	 * Commands of the other screens: "open", "close".
	 */
	@Override
	public void startSync(String command)
	{
		if (command.equals("open")) {
			// Remote commands do nothing when already in that state, and never send sync back.
			if (!isOpening)
				openAdditionalFile(false);
		} else if (command.equals("close")) {
			if (isOpening)
				closeAdditionalFile(false);
		}
	}

	@Override
	public void sendBookSyncMessage(String message)
	{
		// Sent only with screen sync on and this device sending or observable; the message is
		// "<page>,<Identifier>,<open|close>".
		if (Config.screenSynchronousEnable)
			if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)
				Main.controller.sendBookSyncMessage(page + "," + Identifier + "," + message);
	}

	@Override
	public void setXFileName(String strFileName)
	{
		attributeDictionary.put("PathFileName", strFileName);
		pathFileName = strFileName;
		filePath = Main.loader.LoadMedia(strFileName);
		setTag(strFileName);
	}

	@Override
	public String getXFileName()
	{
		return pathFileName;
	}

	/**
	 * Marked for erasing only while the book is edited, or when it is a note of the page.
	 */
	@Override
	public void hitTest(Rect rect)
	{
		ImageSection section = getSection();
		boolean isNote = section != null && section.userCreateObjectList != null && section.userCreateObjectList.contains(this);
		if (!GlobalSetting.isEditBook && !isNote)
			return;
		markIfHit(rect, 0.7f);
	}
}
