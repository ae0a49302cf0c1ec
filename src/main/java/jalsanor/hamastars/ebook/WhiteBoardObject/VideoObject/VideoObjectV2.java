package jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.CipherInputStream;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherInit;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * A video of the book (VideoObjectFormatter) while reading. It shows a play icon over a black
 * area until it plays; tapping the video starts or stops it (ClickFunction.StarVideo / StopVideo)
 * and the control bar below (VideoScrollBar) plays, pauses, stops, seeks and opens the video on
 * the whole board. The same class shows a linked video on the full screen view
 * (ImageSection.callFileLinkVideo): there initialParentView is that view, showCloseBtn adds a
 * close button, and finishCloseHandler is told when the video ends or is closed.
 * Attributes read: VideoFileName (resource name; the file is <Resource>/<name> or <base>.dat,
 * encrypted when the cipher is on), AutoPlay ("1", "true" or a positive number), SliderBar
 * ("false" hides the control bar), Fadeout / isFadeout ("true": the bar hides three seconds after
 * playing starts and comes back when the video stops), IsPowerCam ("1"/"true": a PowerCam
 * recording, played along with the teacher in a synchronised classroom).
 */
public class VideoObjectV2 extends VideoPlayerObject
{
	/** 影片播完或按下關閉鈕時通知(全螢幕播放用) */
	public Handler finishCloseHandler = null;
	/** 是否顯示右上角的關閉鈕 */
	public boolean showCloseBtn = false;
	/** 影片一開始放在哪個View(全螢幕播放時為全螢幕View) */
	public ViewGroup initialParentView = null;

	protected ImageView closeButton = null;

	private boolean keptPlaying = false;

	public VideoObjectV2(Context context)
	{
		// true gives the control bar its full screen button; layoutChildren still hides it on the
		// full screen view itself and when imageSection is null.
		super(context, true);
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	@Override
	public void parseXml()
	{
		super.parseXml();
		// Fadeout 先於 isFadeout
		fadeout = getString("Fadeout", getString("isFadeout", "false")).equalsIgnoreCase("true");
		// closeButton exists only if showCloseBtn was already true when the views were built on
		// the first parseXml, so set showCloseBtn before calling parseXml.
		if (closeButton != null)
			closeButton.setVisibility(showCloseBtn ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void buildViews()
	{
		super.buildViews();
		// The listener is always set, but it only takes effect when the bar was built with a full
		// screen button.
		scrollBar.setFullScreenListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFullScreen();
			}
		});

		if (showCloseBtn) {
			closeButton = new ImageView(context);
			closeButton.setImageBitmap(LoadAssetsImage.loadBitmap("videoclose.png"));
			closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 40 is scaled by the screen density, so the button keeps about the same physical size
			// on every device.
			int size = (int) (40 * CheckDeviceLayout.scaledRatioByDpi());
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(closeButton, closeParams);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeVideo();
				}
			});
		}
	}

	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();
		// 已經在全螢幕View裡的影片不再提供全螢幕鈕
		scrollBar.setFullScreenButtonVisible(initialParentView == null && imageSection != null);
	}

	/**
	 * The video has played to its end: it goes back to the start, and a video shown for a link or
	 * on the whole board closes.
	 */
	@Override
	protected void onVideoFinished()
	{
		showStopped();
		// Only a video opened with a handler closes at its end; a page video stays in place, back
		// at the start.
		if (finishCloseHandler != null)
			closeVideo();
	}

	/**
	 * Closes a video shown on the full screen view (close button or end of the video).
	 */
	private void closeVideo()
	{
		// releasePlayer saves the player's position into the bar before it stops, so
		// getCurrentPosition below still reports where the video was.
		scrollBar.releasePlayer();
		showStopped();
		// The view is removed before the handler is told, so the handler only has to hide the full
		// screen view and resume the page video.
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		if (finishCloseHandler != null) {
			// arg1 carries the position in milliseconds; the handler of showFullScreen seeks the
			// page video there.
			Message message = new Message();
			message.what = 0;
			message.arg1 = scrollBar.getCurrentPosition();
			finishCloseHandler.sendMessage(message);
		}
	}

	/**
	 * Keeps whether the video was playing and pauses it, while another video of the page is shown
	 * on the whole board.
	 */
	public void keepState()
	{
		// A paused video keeps keptPlaying false, so resumeState will not start it.
		keptPlaying = scrollBar.isPlaying();
		if (keptPlaying) {
			scrollBar.pause();
			showStopped();
		}
	}

	/**
	 * Goes on playing if keepState found the video playing.
	 */
	public void resumeState()
	{
		if (keptPlaying)
			play(-1, false);
		// Cleared every time, so a second resumeState without a new keepState does nothing.
		keptPlaying = false;
	}

	/**
	 * Shows the video over the whole board (Main.controller.fullScreenView), going on from the
	 * present position; the other videos of the page keep their state until it is closed.
	 */
	private void showFullScreen()
	{
		final ViewGroup fullScreenView = Main.controller.fullScreenView;
		if (fullScreenView == null)
			return;
		// The screen size is used until the board that holds imageSection has been laid out (width
		// 0 before that).
		int boardWidth = Config.ScreenWidth;
		int boardHeight = Config.ScreenHeight;
		if (imageSection != null && imageSection.getParent() instanceof View && ((View) imageSection.getParent()).getWidth() > 0) {
			boardWidth = ((View) imageSection.getParent()).getWidth();
			boardHeight = ((View) imageSection.getParent()).getHeight();
		}

		// Read before pausing, so the full screen copy starts at the exact point where the page
		// video stopped.
		final int position = scrollBar.getCurrentPosition();
		if (scrollBar.isPlaying()) {
			scrollBar.pause();
			showStopped();
		}
		if (imageSection != null)
			imageSection.keepOtherVideoObject(this);

		// A copy of the attributes: the size and AutoPlay written below change only the full
		// screen video, never this one.
		HashMap<String, Object> attribute = new HashMap<String, Object>(attributeDictionary);
		attribute.put("BoundaryPoint.Bounds.Location.X", 0);
		attribute.put("BoundaryPoint.Bounds.Location.Y", 0);
		attribute.put("BoundaryPoint.Bounds.Size.Width", boardWidth);
		attribute.put("BoundaryPoint.Bounds.Size.Height", boardHeight);
		attribute.put("InitialTargetSize.Width", boardWidth);
		attribute.put("InitialTargetSize.Height", boardHeight);
		// AutoPlay is off because the copy is started explicitly below, at the page video's
		// position.
		attribute.put("AutoPlay", "0");

		final VideoObjectV2 thisVideo = this;
		final VideoObjectV2 fullScreenVideo = new VideoObjectV2(context);
		// Both fields must be set before parseXml, because buildViews reads showCloseBtn and
		// layoutChildren reads initialParentView.
		fullScreenVideo.showCloseBtn = true;
		fullScreenVideo.initialParentView = fullScreenView;
		fullScreenVideo.finishCloseHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				fullScreenView.setVisibility(View.GONE);
				// 回到頁面上的影片，從全螢幕播到的位置繼續
				thisVideo.scrollBar.seekTo(msg.arg1);
				if (thisVideo.imageSection != null)
					thisVideo.imageSection.resumeOtherVideoObject(thisVideo);
			}
		};
		fullScreenVideo.setPage(page);
		fullScreenVideo.setAttributeDictionary(attribute);
		fullScreenVideo.setParent(boardWidth, boardHeight);
		fullScreenVideo.parseXml();
		fullScreenView.setBackgroundColor(Color.BLACK);
		fullScreenView.addView(fullScreenVideo);
		fullScreenView.setVisibility(View.VISIBLE);
		fullScreenView.bringToFront();
		// sendSync is false, so opening the full screen view sends nothing to the other screens.
		fullScreenVideo.play(position, false);
	}

	/**
	 * Where a stored video of the book can be played from: the resource file itself, or its
	 * ".dat" copy, decrypted into a temporary file when the book's cipher is on (as
	 * MediaPlayController does for sounds; a copy that does not decrypt is played as it is). Runs file work, so it is called off the UI thread. Returns
	 * null when neither file exists.
	 *
	 * @param fileName   the VideoFileName of the book
	 * @param tempHolder receives the temporary file to delete later (index 0), or null
	 */
	static Uri getPlayableUri(Context context, String fileName, File[] tempHolder)
	{
		// An empty name gives null, which load treats as a missing video.
		if (fileName == null || fileName.equals(""))
			return null;
		// With this cipher flag, the path is handed to Config.lcde and its answer is played; no
		// .dat lookup is made and tempHolder is left untouched.
		if (Config.isLeadconnCipher) {
			String resourcePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + fileName;
			return Uri.parse(Config.lcde.get_uri(resourcePath));
		}
		// Loader gives the stored file: the file itself, or its ".dat" copy
		String filePath = Main.loader.LoadMedia(fileName);
		File file = new File(filePath);
		// A missing file falls back to the same base name with ".dat", so "clip.mp4" becomes
		// "clip.dat".
		if (!file.exists() && filePath.lastIndexOf(".") > 0)
			file = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".dat");
		if (!file.exists())
			return null;
		// Only a ".dat" file can need decryption; any other existing file is played in place.
		if (!file.getName().toLowerCase(Locale.US).endsWith(".dat"))
			return Uri.fromFile(file);
		File datFile = file;
		if (Config.cipherEnable && GlobalSetting.isCipherEnable) {
			File tempFile = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// The temporary copy keeps the extension of the book's file name so the player can
				// tell the format: "intro.mov" gives a ".mov" copy, while ".dat" or no extension
				// gives ".mp4".
				String suffix = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
				if (suffix.equalsIgnoreCase(".dat") || suffix.equals(""))
					suffix = ".mp4";
				tempFile = File.createTempFile("video", suffix, context.getCacheDir());
				in = new CipherInputStream(new FileInputStream(datFile), CipherInit.getDeCipher());
				out = new FileOutputStream(tempFile);
				byte[] buffer = new byte[64 * 1024];
				int length;
				while ((length = in.read(buffer)) != -1)
					out.write(buffer, 0, length);
				// Closed before the URI is returned, so every byte is written before the player
				// opens the file; out is set to null so finally does not close it twice.
				out.close();
				out = null;
				// tempHolder is filled only when decryption succeeds; on failure nothing needs
				// deleting later.
				if (tempHolder != null)
					tempHolder[0] = tempFile;
				return Uri.fromFile(tempFile);
			} catch (Exception e) {
				// 解密失敗時直接播放原檔
				DebugMessage.errorLog("VideoObjectV2", "getPlayableUri", e.toString());
				if (tempFile != null)
					tempFile.delete();
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}
		return Uri.fromFile(datFile);
	}

	/**
	 * The control bar of a page video (play, pause, stop, a seek bar with the times and, for a
	 * video on a page, a button that shows it on the whole board). It also drives the VideoView
	 * it controls: it finds the file, loads it on first play and keeps the position. Its buttons
	 * call ClickFunction.VideoBarPlay / VideoBarPause / VideoBarStop, which reach the video object
	 * that holds the bar (VideoObjectV2 or VideoObjectV3).
	 */
	public static class VideoScrollBar extends LinearLayout
	{
		private Context context;
		private VideoView videoView;
		private ImageView playButton;
		private ImageView pauseButton;
		private ImageView stopButton;
		private ImageView fullScreenButton = null;
		private SeekBar seekBar;
		private TextView timeText;

		private String fileName = "";
		private Uri videoUri = null;
		/**
		 * An array so that getPlayableUri can hand back the temporary file from the loading
		 * thread; releasePlayer deletes it.
		 */
		private File[] tempFile = new File[1];
		/**
		 * While true, a second play does not start another loading thread.
		 */
		private boolean isLoading = false;
		private boolean isPrepared = false;
		private boolean isPlaying = false;
		private boolean isSeeking = false;
		private int pendingPosition = -1;	// 載入完成後要跳到的位置
		private boolean pendingPlay = false;	// 載入完成後是否播放
		/**
		 * The position to report and resume from while the player is not prepared, or after it is
		 * released.
		 */
		private int lastPosition = 0;
		private Runnable completion = null;
		private Handler handler = new Handler(Looper.getMainLooper());
		private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				updateProgress();
				// The loop keeps itself going only while playing; setPlaying starts and stops it.
				if (isPlaying)
					handler.postDelayed(this, 250);
			}
		};

		public VideoScrollBar(Context context, VideoView videoView, boolean canShowFullScreen)
		{
			super(context);
			this.context = context;
			this.videoView = videoView;
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(0x99000000);
			int buttonSize = (int) (32 * CheckDeviceLayout.scaledRatioByDpi());
			int margin = (int) (4 * CheckDeviceLayout.scaledRatioByDpi());

			// Each createButton adds its view at once, so the order of these calls is the order of
			// the bar: play, pause, stop, seek bar, time, full screen.
			playButton = createButton(LoadAssetsImage.loadBitmap("videostart.png"), buttonSize, margin);
			playButton.setOnClickListener(Main.controller.clickFunction.VideoBarPlay);
			pauseButton = createButton(LoadAssetsImage.loadBitmap("videostop.png"), buttonSize, margin);
			pauseButton.setOnClickListener(Main.controller.clickFunction.VideoBarPause);
			pauseButton.setVisibility(View.GONE);
			stopButton = createButton(null, buttonSize, margin);
			// 停止鈕畫成白色方塊
			ColorDrawable square = new ColorDrawable(Color.WHITE);
			stopButton.setImageDrawable(square);
			stopButton.setPadding(buttonSize / 4, buttonSize / 4, buttonSize / 4, buttonSize / 4);
			stopButton.setOnClickListener(Main.controller.clickFunction.VideoBarStop);

			seekBar = new SeekBar(context);
			LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			addView(seekBar, seekParams);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// While the user drags, only the time text follows the thumb; the seek itself
					// waits until the thumb is released.
					if (fromUser)
						timeText.setText(timeFormat(progress) + "/" + timeFormat(bar.getMax()));
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
					// isSeeking stops updateProgress from moving the thumb back under the user's
					// finger.
					isSeeking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					isSeeking = false;
					seekTo(bar.getProgress());
					// The bar's parent is the video object, so a seek by hand is also sent to the
					// other screens.
					if (getParent() instanceof SyncAbleObject)
						((SyncAbleObject) getParent()).sendBookSyncMessage("seek," + bar.getProgress());
				}
			});

			timeText = new TextView(context);
			timeText.setTextColor(Color.WHITE);
			timeText.setTextSize(12);
			timeText.setText(timeFormat(0) + "/" + timeFormat(0));
			LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			timeParams.leftMargin = margin;
			timeParams.rightMargin = margin;
			addView(timeText, timeParams);

			if (canShowFullScreen) {
				fullScreenButton = createButton(null, buttonSize, margin);
				// 全螢幕鈕畫成白色外框
				android.graphics.drawable.GradientDrawable frame = new android.graphics.drawable.GradientDrawable();
				frame.setColor(Color.TRANSPARENT);
				frame.setStroke(Math.max(2, buttonSize / 10), Color.WHITE);
				fullScreenButton.setImageDrawable(frame);
				fullScreenButton.setPadding(buttonSize / 6, buttonSize / 6, buttonSize / 6, buttonSize / 6);
			}

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					isPrepared = true;
					// The seek bar works in milliseconds, the same unit as the VideoView's
					// duration and positions.
					seekBar.setMax(videoView.getDuration());
					// A seek asked for before the video was ready is applied before playing
					// starts.
					if (pendingPosition >= 0) {
						videoView.seekTo(pendingPosition);
						pendingPosition = -1;
					}
					if (pendingPlay) {
						pendingPlay = false;
						startPlaying();
					}
					updateProgress();
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					setPlaying(false);
					// After the end the video goes back to the start, so the next play begins from
					// the beginning.
					lastPosition = 0;
					videoView.seekTo(0);
					updateProgress();
					if (completion != null)
						completion.run();
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					DebugMessage.errorLog("VideoScrollBar", "onError", fileName + " what=" + what + " extra=" + extra);
					setPlaying(false);
					isPrepared = false;
					// The URI is dropped, so the next play looks for the file again.
					videoUri = null;
					if (completion != null)
						completion.run();
					// Returning true marks the error as handled: MediaPlayer does not call the
					// completion listener as well, and the completion callback above runs just
					// once.
					return true;
				}
			});
		}

		private ImageView createButton(android.graphics.Bitmap image, int size, int margin)
		{
			ImageView button = new ImageView(context);
			if (image != null)
				button.setImageBitmap(image);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.leftMargin = margin;
			params.rightMargin = margin;
			addView(button, params);
			return button;
		}

		public void setVideoFileName(String fileName)
		{
			// Setting the same name again keeps the loaded player; a new name releases it first.
			if (!this.fileName.equals(fileName)) {
				releasePlayer();
				this.fileName = fileName;
			}
		}

		public void setOnVideoCompletion(Runnable completion)
		{
			this.completion = completion;
		}

		public void setFullScreenListener(View.OnClickListener listener)
		{
			if (fullScreenButton != null)
				fullScreenButton.setOnClickListener(listener);
		}

		public void setFullScreenButtonVisible(boolean visible)
		{
			if (fullScreenButton != null)
				fullScreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		public boolean isPlaying()
		{
			return isPlaying;
		}

		public int getCurrentPosition()
		{
			if (isPrepared)
				return videoView.getCurrentPosition();
			// Before the video is prepared, a pending seek wins over the last known position.
			return pendingPosition >= 0 ? pendingPosition : lastPosition;
		}

		/**
		 * Plays from position in milliseconds (-1: from where it is). The file is found and,
		 * when encrypted, decrypted on a worker thread the first time.
		 */
		public void play(int position)
		{
			// When the video is not prepared, seekTo only stores the position; onPrepared applies
			// it.
			if (position >= 0)
				seekTo(position);
			if (isPrepared) {
				startPlaying();
				return;
			}
			pendingPlay = true;
			// The bar shows the pause button at once, even while the file is still loading.
			setPlaying(true);
			load();
		}

		private void load()
		{
			if (isLoading)
				return;
			// The file was already found once, so the player can be given the URI again without
			// another thread.
			if (videoUri != null) {
				videoView.setVideoURI(videoUri);
				return;
			}
			isLoading = true;
			final String loadingFileName = fileName;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Uri uri = getPlayableUri(context, loadingFileName, tempFile);
					handler.post(new Runnable() {
						@Override
						public void run() {
							isLoading = false;
							// A result for a file name that has since changed is dropped.
							if (!loadingFileName.equals(fileName))
								return;
							if (uri == null) {
								DebugMessage.errorLog("VideoScrollBar", "load", "video not found: " + loadingFileName);
								pendingPlay = false;
								setPlaying(false);
								if (completion != null)
									completion.run();
								return;
							}
							videoUri = uri;
							// If the video was paused while loading, the URI is only kept; the
							// next play hands it to the player.
							if (pendingPlay)
								videoView.setVideoURI(videoUri);
						}
					});
				}
			}).start();
		}

		private void startPlaying()
		{
			videoView.start();
			setPlaying(true);
		}

		public void pause()
		{
			// Cleared so that a video still loading does not start when it becomes prepared.
			pendingPlay = false;
			if (isPrepared && videoView.isPlaying())
				videoView.pause();
			lastPosition = getCurrentPosition();
			setPlaying(false);
		}

		/**
		 * Stops and goes back to the start; the video stays loaded.
		 */
		public void stop()
		{
			pendingPlay = false;
			if (isPrepared) {
				if (videoView.isPlaying())
					videoView.pause();
				videoView.seekTo(0);
			}
			lastPosition = 0;
			// Cleared as well, so a video that is not prepared yet starts from the beginning when
			// it loads.
			pendingPosition = -1;
			setPlaying(false);
			updateProgress();
		}

		public void seekTo(int position)
		{
			// Negative positions are ignored, so -1 (meaning "where it is") can be passed straight
			// through from play.
			if (position < 0)
				return;
			if (isPrepared)
				videoView.seekTo(position);
			else
				pendingPosition = position;
			lastPosition = position;
			updateProgress();
		}

		/**
		 * Lets the player go; the next play loads the video again. A decrypted copy is deleted.
		 */
		public void releasePlayer()
		{
			pendingPlay = false;
			if (isPrepared)
				lastPosition = videoView.getCurrentPosition();
			videoView.stopPlayback();
			isPrepared = false;
			videoUri = null;
			setPlaying(false);
			if (tempFile[0] != null) {
				tempFile[0].delete();
				tempFile[0] = null;
			}
		}

		private void setPlaying(boolean playing)
		{
			isPlaying = playing;
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
			// Removed before being posted again, so there is never more than one progress loop.
			handler.removeCallbacks(progressRunnable);
			if (playing)
				handler.postDelayed(progressRunnable, 250);
		}

		private void updateProgress()
		{
			if (isSeeking)
				return;
			int position = getCurrentPosition();
			// Before the video is prepared, the duration is the last one the seek bar got, or 0 if
			// it never got one.
			int duration = isPrepared ? videoView.getDuration() : seekBar.getMax();
			seekBar.setProgress(position);
			timeText.setText(timeFormat(position) + "/" + timeFormat(duration));
		}

		/**
		 * mm:ss, or hh:mm:ss from one hour on.
		 */
		private static String timeFormat(int milliseconds)
		{
			// Negative values show as 00:00. For example, 65000 ms gives "01:05" and 3725000 ms
			// gives "01:02:05".
			int seconds = Math.max(0, milliseconds) / 1000;
			if (seconds >= 3600)
				return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
			return String.format("%02d:%02d", seconds / 60, seconds % 60);
		}
	}
}
