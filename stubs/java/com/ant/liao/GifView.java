// Stand-in for the com.ant.liao GifView library (not served by any registry): only the members this app calls.
package com.ant.liao;

import java.io.IOException;
import java.nio.ByteBuffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

/**
 * A view that shows a GIF given as bytes, stretched to the view's bounds. From API 28 the GIF is
 * decoded with ImageDecoder and animates; below that (or if ImageDecoder can't read it) the first
 * frame is shown still. The whole image is decoded in setGifImage, so every GifImageType shows
 * the same; the type is only kept.
 */
public class GifView extends ImageView {
	private static final String TAG = "GifView";

	/** How frames are shown while decoding: after all are decoded, as they are decoded, or behind the first frame. */
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	private GifImageType imageType = GifImageType.SYNC_DECODER;

	public GifView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	/** Decodes the GIF bytes and shows them; null or unreadable bytes leave the view empty. */
	public void setGifImage(byte[] gif) {
		destroy();
		if (gif == null || gif.length == 0)
			return;
		Drawable drawable = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(gif)));
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "ImageDecoder could not read the GIF, showing its first frame: " + e);
			}
		}
		if (drawable == null) {
			Bitmap frame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
			if (frame == null) {
				Log.e(TAG, "not an image (" + gif.length + " bytes)");
				return;
			}
			drawable = new BitmapDrawable(getResources(), frame);
		}
		setImageDrawable(drawable);
		if (drawable instanceof Animatable)
			((Animatable) drawable).start();
	}

	/** Stops the animation and frees the decoded image. */
	public void destroy() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		if (drawable instanceof Animatable)
			((Animatable) drawable).stop();
		setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}
}
