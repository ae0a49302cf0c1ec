package jalsanor.hamastars.ebook.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * Decodes the app's images from the assets folder "drawable/". Paths are given relative to that
 * folder, e.g. "bookcaseBg/type1/bar.jpg" reads assets/drawable/bookcaseBg/type1/bar.jpg.
 */
public class LoadAssetsImage {

	private static final String DEV = "LoadAssetsImage";
	private static final String ASSET_FOLDER = "drawable/";

	/**
	 * Returns null when the image is not in the assets or cannot be decoded; callers that probe
	 * for an optional image rely on that.
	 */
	public static Bitmap loadBitmap(String path) {
		return loadBitmap(path, null);
	}

	/**
	 * Same as loadBitmap(path), decoded into the given pixel format (null lets the decoder
	 * choose).
	 */
	public static Bitmap loadBitmap(String path, Bitmap.Config config) {
		// A null path gives null, like a missing asset, without opening anything.
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (config != null)
			options.inPreferredConfig = config;

		InputStream in = null;
		try {
			in = Config.assetManager.open(ASSET_FOLDER + path);
			// decodeStream returns null rather than throwing for data it cannot decode. That null
			// is logged and passed on.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null)
				DebugMessage.errorLog(DEV, "loadBitmap", "cannot decode " + ASSET_FOLDER + path);
			return bitmap;
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "loadBitmap", "missing asset " + ASSET_FOLDER + path);
			return null;
		} finally {
			// The stream is closed on every path, including a decode failure. A failure to close
			// is only logged and does not change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					DebugMessage.errorLog(DEV, "loadBitmap", "IOException = " + e.toString());
				}
			}
		}
	}
}
