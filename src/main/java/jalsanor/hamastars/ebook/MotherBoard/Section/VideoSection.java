package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * @file VideoSection.java
 *
 * @brief View of a video page (FormatterType Wellero.AddIns.Motherboard.VideoSectionObjectFormatter).
 *
 * The whole section is one video. The file is named by the VideoFileName attribute (XFileName
 * when that is missing), as the video objects of a page name theirs; like them it may be stored
 * under its own name or as <name>.dat. A tap starts or pauses the video; AutoPlay "1"/"true"
 * starts it when the page starts its media.
 */
public class VideoSection extends Section {

	String DEV = "VideoSection";

	public String videopath;
	public String identifier;
	public RelativeLayout.LayoutParams layoutParams;
	public VideoView videoView;
	public ImageView playIcon;
	private boolean autoPlay = false;
	private int position = 0;

	public VideoSection(Context context, HashMap<String, Object> sectionDictionary) {
		super(context);
		if (sectionDictionary != null)
			this.sectionDictionary = sectionDictionary;
		intital();
	}

	/**
	 * parseXml runs first: it creates layoutParams and resolves the file the views below play.
	 */
	public void intital() {
		parseXml();

		this.setBackgroundColor(Color.BLACK);

		videoView = new VideoView(getContext());
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(videoParams);
		// At the end the icon comes back and the next tap plays from the start.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				position = 0;
				playIcon.setVisibility(View.VISIBLE);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(DEV, "video error " + what + " " + extra + " " + videopath);
				playIcon.setVisibility(View.VISIBLE);
				// Returning true marks the error as handled. VideoView then shows no error dialog,
				// the completion listener is not called, and the stored position stays.
				return true;
			}
		});
		// Without a file name the view gets no source. startVideo then returns at once, so taps do
		// nothing.
		if (videopath != null)
			videoView.setVideoPath(videopath);
		this.addView(videoView);

		playIcon = new ImageView(getContext());
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		playIcon.setLayoutParams(iconParams);
		playIcon.setImageBitmap(LoadAssetsImage.loadBitmap("flashicon.png"));
		playIcon.setScaleType(ScaleType.CENTER_INSIDE);
		// Added after the video, the icon is drawn above it and covers the whole section.
		this.addView(playIcon);

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying())
					pauseVideo();
				else
					startVideo();
			}
		});
	}

	/**
	 * Reads the section attributes. The loader gives the stored file: the name itself when it
	 * exists in the resource folder, otherwise the same name with the .dat extension.
	 */
	public void parseXml() {
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);

		if (sectionDictionary.get("Identifier") != null)
			identifier = sectionDictionary.get("Identifier").toString();

		Object auto = sectionDictionary.get("AutoPlay");
		if (auto != null)
			autoPlay = auto.toString().equals("1") || auto.toString().equalsIgnoreCase("true");

		String fileName = null;
		// An empty VideoFileName counts as missing, so XFileName is tried.
		if (sectionDictionary.get("VideoFileName") != null && !sectionDictionary.get("VideoFileName").toString().equals(""))
			fileName = sectionDictionary.get("VideoFileName").toString();
		else if (sectionDictionary.get("XFileName") != null && !sectionDictionary.get("XFileName").toString().equals(""))
			fileName = sectionDictionary.get("XFileName").toString();

		if (fileName == null) {
			Log.e(DEV, "no video file in the section");
			videopath = null;
			return;
		}

		videopath = Main.loader.LoadMedia(fileName);
		// A missing file is only logged. The path is still set, and playback fails later through
		// the error listener.
		if (!new File(videopath).exists())
			Log.e(DEV, "video file missing: " + videopath);
		Log.d(DEV, "videopath=" + videopath);
	}

	public void startVideo() {
		if (videopath == null)
			return;
		playIcon.setVisibility(View.INVISIBLE);
		// Position 0 means a fresh start or a finished video; only a paused position is sought.
		if (position > 0)
			videoView.seekTo(position);
		videoView.start();
	}

	public void pauseVideo() {
		if (videoView.isPlaying()) {
			// Saved before pausing so the next startVideo seeks back to it.
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
		// The icon is shown even if nothing was playing, so stopMedia always leaves the section
		// showing the icon.
		playIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void autoPlayMedia() {
		if (autoPlay)
			startVideo();
	}

	@Override
	public void autoPlayMovie() {
		if (autoPlay)
			startVideo();
	}

	@Override
	public List<RelativeLayout.LayoutParams> getVideoPosition() {
		List<RelativeLayout.LayoutParams> videoPositionList = new ArrayList<RelativeLayout.LayoutParams>();
		// The section has exactly one video, its full-size VideoView.
		videoPositionList.add((RelativeLayout.LayoutParams) videoView.getLayoutParams());
		return videoPositionList;
	}

	@Override
	public void stopMedia() {
		pauseVideo();
	}

	/**
	 * With video rescaling on, the player is kept (as ImageSection keeps its video objects);
	 * otherwise playback stops and starts from the beginning next time.
	 */
	@Override
	public void releaseVideo() {
		if (Config.VideoReScale) {
			pauseVideo();
		} else {
			stopVideo();
		}
	}

	@Override
	public void releaseMedia() {
		stopVideo();
	}

	public void stopVideo() {
		videoView.stopPlayback();
		// stopPlayback drops the source, so it is set again for the next start.
		if (videopath != null)
			videoView.setVideoPath(videopath);
		position = 0;
		playIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void reScaling(int width, int height) {
		// super.reScaling is not called: the children are MATCH_PARENT and follow the section's
		// size without being told.
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		layoutParams.width = width;
		layoutParams.height = height;
		setLayoutParams(layoutParams);
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void release() {
		super.release();
		// super.release clears only the touch listener. The tap handler is a click listener and is
		// cleared here.
		setOnClickListener(null);
		// stopPlayback releases the player. With the views removed next, the section cannot play
		// again.
		videoView.stopPlayback();
		removeAllViews();
	}
}
