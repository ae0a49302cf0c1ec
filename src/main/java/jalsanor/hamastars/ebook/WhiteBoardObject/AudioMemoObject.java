package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MediaPlayController;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * A sound note that a reader recorded on a page (AudioMemoObjectFormatter). It shows the
 * recording icon of the toolbar's style; tapping it plays the recording and tapping it again
 * stops it (the icon is dimmed while it plays). It is a user object: it is saved with the page's
 * notes, erased with the eraser and deletes its sound file when it is deleted for good.
 * Attributes read: XFileName (the sound, stored as <Resource>/<name> or <base>.dat).
 */
public class AudioMemoObject extends UserCreateRectangleObject implements UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "AudioMemoObject";

	public ImageSection imageSection;

	private ImageView iconView;
	private boolean isPlaying = false;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public AudioMemoObject(Context context)
	{
		super(context);
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(iconView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		// The icon follows the toolbar's button style version.
		iconView.setImageBitmap(LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator + "recording.png"));
	}

	private String getFileName()
	{
		if (attributeDictionary != null && attributeDictionary.get("XFileName") != null)
			return attributeDictionary.get("XFileName").toString();
		return "";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The memo only reacts while no tool is active. Returning false leaves the touch to other
		// views.
		if (!Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// It acts on ACTION_UP only. Returning true for ACTION_DOWN is what lets the view receive
		// the ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// isPlaying alone can be stale because the player is shared. It only means "playing"
			// if the player still holds this memo's file.
			if (isPlaying && isStillPlaying())
				stopSound();
			else
				playSound();
		}
		return true;
	}

	private boolean isStillPlaying()
	{
		MediaPlayController controller = Main.controller.additionMusicController;
		try {
			return getFileName().equals(controller.currentFileName()) && controller.SoundPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void playSound()
	{
		final MediaPlayController controller = Main.controller.additionMusicController;
		// 附加檔案的音樂使用同一個播放器，先把它關掉
		if (controller.additionalMusicObject != null)
			controller.additionalMusicObject.closeAdditionalFile(false);
		// If the file cannot be loaded, the flag and the icon stay as they were.
		if (!controller.loadSound(getFileName()))
			return;
		controller.playSound(false);
		isPlaying = true;
		iconView.setAlpha(0.5f);
		controller.SoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The completion is posted to the main thread so that the icon is only changed
				// there.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						showStopped();
					}
				});
			}
		});
	}

	private void stopSound()
	{
		Main.controller.additionMusicController.stopSound();
		showStopped();
	}

	private void showStopped()
	{
		isPlaying = false;
		iconView.setAlpha(1f);
	}

	/**
	 * Stops the recording if it is playing.
	 */
	@Override
	public void release()
	{
		if (isPlaying && isStillPlaying())
			Main.controller.additionMusicController.stopSound();
		// The flag and the icon are reset even when the player has moved on to another sound.
		showStopped();
	}

	/**
	 * Deletes the stored recording (the file and its ".dat" copy); the attributes stay.
	 */
	public void deleteSourceFile()
	{
		String fileName = getFileName();
		if (fileName.equals(""))
			return;
		// The recording is stopped before its file is deleted.
		release();
		File file = new File(Main.loader.getFilePath(fileName));
		if (file.exists() && file.delete())
			DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + file.getPath());
		// The ".dat" name replaces the text after the last dot: "/a/memo.mp3" gives "/a/memo.dat".
		// A path with no dot after its first character is skipped.
		if (file.getPath().lastIndexOf(".") > 0) {
			File datFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".dat");
			if (datFile.exists() && datFile.delete())
				DebugMessage.informationLog(DEV, "deleteSourceFile", "delete " + datFile.getPath());
		}
	}

	@Override
	public String getXFileName()
	{
		return getFileName();
	}

	@Override
	public void hitTest(Rect rect)
	{
		markIfHit(rect, 0.7f);
	}
}
