/*
 * Caches GifView objects for image sections, keyed by image path, in a static map shared by every
 * instance, and tracks which sections currently use an image. cachedImage registers a section and
 * starts a synchronous load when its path is absent. loadImage decodes a .dat file beside the
 * image, stores the view and pushes it into a loaded slice that shows that path. releaseMemory
 * destroys cached views whose path no registered section uses, while clean and onDestroy destroy
 * them all.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.ant.liao.GifView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.Section;
import jalsanor.hamastars.ebook.Utility;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class GifImageCache {

	String DEV = "GifImageCache";
	/**
	 * The map is static, so entries outlive any one instance, and clean() on one instance empties
	 * it for all.
	 */
	static final HashMap<String, GifView> hash = new HashMap<String, GifView>();

	Context context;
	final int LOAD_COMPLETE = 1;
	final int LOAD_FAILED = 2;
	List<Section> currentBuffering = new ArrayList<Section>();
	boolean releasing = false;
	boolean distory = false;

	public GifImageCache(Context context) {

		this.context = context;

	}

	public void setBuffering(Section obj) {
		if (!currentBuffering.contains(obj))
			currentBuffering.add(obj);
	}

	public void release(Section obj) {
		currentBuffering.remove(obj);
	}

	/**
	 * Matching is by exact image path against the sections registered through setBuffering or
	 * cachedImage.
	 */
	public boolean contains(String path) {
		Iterator<Section> iterator = currentBuffering.iterator();
		while (iterator.hasNext()) {
			Section sc = iterator.next();
			if (sc.getImagePath().equals(path))
				return true;
		}
		return false;
	}

	/**
	 * Returns null on a cache miss. The miss triggers loadImage, which stores the view and hands
	 * it to the matching loaded slice through updateBackGround, so the caller does not receive it
	 * from this call.
	 */
	public GifView cachedImage(Section obj) {
		setBuffering(obj);
		GifView drawable = null;
		synchronized (hash) {
			drawable = hash.get(obj.getImagePath());
		}
		if (drawable == null) {// cache 中沒有就載入
			this.loadImage(obj.getImagePath());
		}
		return drawable;
	}

	public synchronized void releaseMemory() {
		// The flag makes a re-entrant call on the same thread return at once. The method lock
		// already serialises calls from other threads.
		if (releasing)
			return;
		releasing = true;
		// Paths are collected first and removed after the loop, because removing entries while
		// iterating the map's keySet would throw ConcurrentModificationException.
		List<String> rm = new ArrayList<String>();

		synchronized (hash) {
			for (String path : hash.keySet()) {
				if (!contains(path)) {// 不是當做父母版再使用的圖
					Log.d(DEV, path);
					hash.get(path).destroy();
					rm.add(path);
				}
			}
			for (String str : rm) {
				hash.remove(str);
			}
		}
		releasing = false;
	}

	public void clean() {
		Set<String> keys = hash.keySet();
		synchronized (hash) {
			for (String c : keys) {
				hash.get(c).destroy();
			}
		}
		currentBuffering.clear();
		hash.clear();
	}

	public void onDestroy() {
		distory = true;
		clean();
	}

	public void loadImage(final String name) {
		Utility utility = new Utility();
		Log.d(DEV, "load gif thumb " + name);
		final GifView gif = new GifView(context);
		String fullpath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + name;
		// Gif Thumb
		String thumb = fullpath.substring(0, fullpath.indexOf(".")) + ".dat";

		byte[] picData = utility.getBytesFromFile(new File(thumb));

		// In both double-page modes each view gets half the container width, because two pages
		// share it.
		if (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
			gif.setLayoutParams(new RelativeLayout.LayoutParams(Main.controller.motherBoardContainer.getContainWidth() / 2, Main.controller.motherBoardContainer
					.getContainHeight()));
			gif.setGifImage(picData);
			gif.setGifImageType(GifView.GifImageType.SYNC_DECODER);
		} else {
			gif.setLayoutParams(new RelativeLayout.LayoutParams(Main.controller.motherBoardContainer.getContainWidth(), Main.controller.motherBoardContainer
					.getContainHeight()));
			gif.setGifImage(picData);
			gif.setGifImageType(GifView.GifImageType.SYNC_DECODER);
		}

		hash.put(name, gif);

		// The view is pushed only if some registered section still uses this path. Only the first
		// loaded image slice whose mother board shows the path receives it.
		if (contains(name)) {
			for (int i = 0; i < Main.controller.ProcedureSliceList.size(); i++) {
				GeneralProcedureSlice slice = Main.controller.ProcedureSliceList.get(i);
				if (slice.isLoaded && slice.isImageSection() && slice.motherboard.getImagePath().equals(name)) {
					GifView redraw;
					synchronized (hash) {
						redraw = hash.get(name);
					}
					slice.motherboard.updateBackGround(redraw);
					break;
				}
			}
		}
	}

}
