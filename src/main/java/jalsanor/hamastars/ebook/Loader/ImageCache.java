package jalsanor.hamastars.ebook.Loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Page backgrounds at display size, cached by image name. The page shows them while it is not
 * zoomed (ImageSection.loadBackgroundImage); the full picture is loaded only for zooming or
 * exporting.
 *
 * A miss returns null at once and decodes the picture on a worker thread; when it is ready, every
 * section that asked for it and is still on a page gets it through updateBackGround on the UI
 * thread. Sections that asked are kept as buffering until release(ImageSection), and their
 * pictures are kept by releaseMemory.
 */
public class ImageCache {

	String DEV = "ImageCache";
	private final HashMap<String, Bitmap> hash = new HashMap<String, Bitmap>();
	private final HashSet<String> loading = new HashSet<String>();
	List<ImageSection> currentBuffering = new ArrayList<ImageSection>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	boolean releasing = false;
	boolean distory = false;

	public ImageCache() {
	}

	/**
	 * The cached background of the section's picture, or null while it is being loaded. With
	 * reload the cached picture is dropped and decoded again (the section's picture changed).
	 */
	public Bitmap cachedImage(ImageSection section, boolean reload) {
		if (distory)
			return null;
		// The section is registered before the name checks, so release and releaseMemory always
		// see it.
		if (!currentBuffering.contains(section))
			currentBuffering.add(section);

		String name = section.getImagePath();
		if (name == null || name.equals(""))
			return null;

		// Only the cached entry is dropped. If a decode of this name is already running, loadImage
		// starts no second one.
		if (reload)
			hash.remove(name);

		Bitmap bitmap = hash.get(name);
		// A recycled bitmap counts as a miss and is decoded again.
		if (bitmap != null && !bitmap.isRecycled())
			return bitmap;

		loadImage(name, section);
		return null;
	}

	/**
	 * The section has left its page; its picture may be dropped by releaseMemory.
	 */
	public void release(ImageSection section) {
		currentBuffering.remove(section);
	}

	/**
	 * Drops every cached picture that no buffering section uses (called on low memory). The
	 * pictures are not recycled: a released section may still be drawn once more.
	 */
	public synchronized void releaseMemory() {
		// A second call on the same thread while the loop runs returns at once. The lock is
		// reentrant, so it would not stop that call.
		if (releasing)
			return;
		releasing = true;
		Iterator<String> iterator = hash.keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			if (!contains(name)) {
				Log.d(DEV, "releaseMemory " + name);
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				iterator.remove();
			}
		}
		releasing = false;
	}

	public void onDestroy() {
		distory = true;
		// Results already posted are dropped. A decode still running posts later, and distory
		// makes loadFinished ignore it.
		handler.removeCallbacksAndMessages(null);
		hash.clear();
		loading.clear();
		currentBuffering.clear();
	}

	private boolean contains(String name) {
		for (ImageSection section : currentBuffering) {
			if (name.equals(section.getImagePath()))
				return true;
		}
		return false;
	}

	/**
	 * Decodes the picture at the size the page has on screen: the container size, or half its
	 * width for a two-page spread; before the container has a size, the section's design size.
	 */
	private void loadImage(final String name, ImageSection section) {
		// One decode per name. Later sections asking for the same name are in currentBuffering and
		// are served by the loop in loadFinished.
		if (loading.contains(name))
			return;
		loading.add(name);

		int width = 0;
		int height = 0;
		if (Main.controller != null && Main.controller.motherBoardContainer != null) {
			width = Main.controller.motherBoardContainer.getContainWidth();
			height = Main.controller.motherBoardContainer.getContainHeight();
			if (Main.controller.playMode == GlobalSetting.PlayMode.doublePage
					|| Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam)
				width = width / 2;
		}
		if ((width <= 0 || height <= 0) && section.getLayoutParams() != null) {
			width = section.getLayoutParams().width;
			height = section.getLayoutParams().height;
		}
		final int targetWidth = width;
		final int targetHeight = height;

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = Main.loader.LoadImage(name, targetWidth, targetHeight);
				} catch (OutOfMemoryError e) {
					Log.e(DEV, "loadImage OutOfMemoryError " + name);
				}
				final Bitmap result = bitmap;
				// The cache's collections are changed on the main thread, never on the worker.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadFinished(name, result);
					}
				});
			}
		}).start();
	}

	private void loadFinished(String name, Bitmap bitmap) {
		loading.remove(name);
		// On failure nothing is cached, and the sections stay without a background until they ask
		// again.
		if (distory || bitmap == null) {
			Log.d(DEV, "no background for " + name);
			return;
		}
		hash.put(name, bitmap);
		// A copy, because updateBackGround may lead to new requests.
		List<ImageSection> waiting = new ArrayList<ImageSection>(currentBuffering);
		for (ImageSection section : waiting) {
			// A section without a ViewGroup parent is skipped but stays buffering until release.
			if (name.equals(section.getImagePath()) && section.getParent() instanceof ViewGroup) {
				section.updateBackGround(bitmap);
			}
		}
	}
}
