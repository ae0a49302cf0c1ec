package jalsanor.hamastars.ebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherInputStream;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherInit;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 書櫃封面快取：書本在書架上的大小，以及每本書的封面圖。
 *
 * A cover is read once from the book folder and kept in fastMap under the book's FilePath, so the
 * shelf, the detail area and the moving book all show the same bitmap. Whoever changes a cover
 * (the editor when it saves the title page) removes the entry, and the next getImage reads the
 * file again.
 */
public class BookCache {
	String DEV = "BookCache";

	/** 書本(直式封面)的寬 */
	public int bookWidth;
	/** 書本(直式封面)的高；橫式封面寬高對調 */
	public int bookHeight;
	/** 書本左右的間隔 */
	public int imageGap;

	/** FilePath -> 封面 */
	public Map<String, Bitmap> fastMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * 書本的資料 (booklist 的一筆、書架上的一本書)
	 */
	public static class BookXmlData {
		/** 書本資料夾 (absolute) */
		public String FilePath = "";
		public String BookName;
		public String Author;
		public String Outline;
		public String Introduction;
		public String RoomName;
		public String CategoryName;
		public String AttachName;
		/** 封面檔名 (書本 Resource 資料夾內的名稱，或絕對路徑)；沒有時使用 TitlePage */
		public String Cover;
		public String expiredDate;
		public boolean IsBookMark = false;
		/** 書架上的位置 */
		public int Position = 0;
		/** 下載中的書不能開啟或移動 */
		public boolean isDownloading = false;
	}

	/**
	 * The shelf sizes follow the screen density: a portrait cover of 120 x 160 at the baseline
	 * density, 240 x 320 at a ratio of 2.
	 */
	public BookCache() {
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		bookWidth = (int) (120 * scaledRatio);
		bookHeight = (int) (160 * scaledRatio);
		imageGap = (int) (10 * scaledRatio);
	}

	/**
	 * The cover of the book, or null when the book has none that can be read (an ePub or PDF
	 * book, or a book that is still downloading). A cover that is read is kept until its entry is
	 * removed from fastMap.
	 */
	public synchronized Bitmap getImage(BookXmlData data) {
		if (data == null || data.FilePath == null)
			return null;

		Bitmap cover = fastMap.get(data.FilePath);
		// A cover recycled elsewhere is treated as absent, read again and put back in place of the
		// old entry.
		if (cover != null && !cover.isRecycled())
			return cover;

		File coverFile = getCoverFile(data);
		if (coverFile == null)
			return null;

		cover = decodeCover(coverFile);
		if (cover != null)
			fastMap.put(data.FilePath, cover);
		else
			Log.w(DEV, "cover not readable: " + coverFile.getAbsolutePath());
		return cover;
	}

	/**
	 * The book's own cover name first, then the title page that the book index and the editor
	 * keep in the resource folder. Names are stored under their own name or as .dat.
	 */
	private File getCoverFile(BookXmlData data) {
		String resourceFolder = data.FilePath + File.separator + Config.ResourceDirectoryPath + File.separator;

		if (data.Cover != null && !data.Cover.trim().equals("")) {
			File file = new File(data.Cover.trim());
			// A relative name, or an absolute one that is not a file, is looked up in the resource
			// folder.
			if (file.isAbsolute() && file.isFile())
				return file;
			file = findResource(resourceFolder + data.Cover.trim());
			if (file != null)
				return file;
		}
		return findResource(resourceFolder + "TitlePage.dat");
	}

	private File findResource(String path) {
		File file = new File(path);
		if (file.isFile())
			return file;
		int dot = path.lastIndexOf(".");
		// The dot must come after the last separator, so a dot in a folder name is never taken as
		// the extension. "cover.jpg" is also tried as "cover.dat"; a name without an extension is
		// not.
		if (dot > path.lastIndexOf(File.separator)) {
			file = new File(path.substring(0, dot) + ".dat");
			if (file.isFile())
				return file;
		}
		return null;
	}

	/**
	 * Decodes the cover at about the shelf size. A file that is no picture as stored is an
	 * encrypted book resource and is decrypted with the book key when the cipher is on.
	 */
	private Bitmap decodeCover(File file) {
		try {
			byte[] data = FileOperation.getBytesFromFile(file);
			if (data == null)
				return null;
			Bitmap bitmap = decodeScaled(data);
			// Decryption is tried only when the bytes as stored are no picture and both cipher
			// switches are on.
			if (bitmap == null && Config.cipherEnable && GlobalSetting.isCipherEnable) {
				CipherInputStream cin = new CipherInputStream(new FileInputStream(file), CipherInit.getDeCipher());
				try {
					data = FileOperation.getBytesFromInputStream(cin);
				} finally {
					// Closed in finally, so the file is released even when reading fails.
					cin.close();
				}
				if (data != null)
					bitmap = decodeScaled(data);
			}
			return bitmap;
		} catch (IOException e) {
			Log.e(DEV, "decodeCover IOException " + e.toString());
		} catch (Exception e) {
			Log.e(DEV, "decodeCover " + e.toString());
		} catch (OutOfMemoryError e) {
			Log.e(DEV, "decodeCover OutOfMemoryError " + file.getAbsolutePath());
		}
		return null;
	}

	/**
	 * Decoded at the largest power-of-two reduction that still covers the book size, so a large
	 * title page is never decoded at full size for the shelf.
	 */
	private Bitmap decodeScaled(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The bounds-only pass returns no size for bytes that are no picture; the null it then
		// gives is what starts decryption.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int shortSide = Math.min(options.outWidth, options.outHeight);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Sides are compared short to width and long to height, so landscape covers scale alike.
		// Example with a 120 x 160 book: 1200 x 1600 gives 8 (150 x 200); 16 would give 75 x 100,
		// smaller than the book.
		while (shortSide / (sampleSize * 2) >= bookWidth && longSide / (sampleSize * 2) >= bookHeight)
			sampleSize *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// RGB_565 takes half the memory of ARGB_8888, but it has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
