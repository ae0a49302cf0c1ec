// Stand-in for the FFmpegMediaMetadataRetriever library (its only served build holds Android-only native code): only the members this app calls.
package wseemann.media;

import java.io.IOException;
import java.util.HashMap;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Hands on to the platform's MediaMetadataRetriever. A path with a scheme (http, rtsp...) is
 * opened as a URI, any other as a local file. A source that can't be opened throws
 * IllegalArgumentException, as the FFmpeg retriever does.
 */
public class FFmpegMediaMetadataRetriever {
	public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;

	private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	public void setDataSource(String path) throws IllegalArgumentException {
		if (path == null)
			throw new IllegalArgumentException("path is null");
		try {
			if (path.contains("://") && !path.startsWith("file://"))
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path.startsWith("file://") ? path.substring(7) : path);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("setDataSource failed: " + path, e);
		}
	}

	/** The frame at timeUs microseconds, or null when none can be taken. */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		return retriever.getFrameAtTime(timeUs, option);
	}

	public void release() {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free when the platform's release fails.
		}
	}
}
