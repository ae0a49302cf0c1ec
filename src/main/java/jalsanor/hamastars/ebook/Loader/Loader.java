package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherInit;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Resolves the resource names of a book (the XFileName / ImageFileName values of its index and
 * notes) to files of the book's resource folder and loads them.
 *
 * The names keep their original extension (page1.jpg) while the files are stored either under
 * that name or as <base>.dat (page1.dat). A stored file may be plain or, when the book cipher is
 * on, encrypted with the book key (EnAndDecryption.CipherInit), as MediaPlayController reads
 * audio. Paths are built from Config.getTargetDirectoryPath() at each call, so one Loader serves
 * whichever book is open.
 */
public class Loader {

	String DEV = "Loader";
	private Context context;

	public Loader(Context context) {
		this.context = context;
	}

	/**
	 * The picture with that name at its stored size, or null when it is missing or unreadable.
	 */
	public Bitmap LoadImage(String name) {
		// Missing or unreadable resources arrive as null and end here, before any decode is tried.
		byte[] data = loadBytes(name);
		if (data == null)
			return null;
		try {
			// decodeByteArray gives null for bytes that are not a picture, so such data also comes
			// back as null.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			Log.e(DEV, "LoadImage OutOfMemoryError " + name);
			return null;
		}
	}

	/**
	 * The picture with that name scaled to width x height. It is decoded at the smallest power of
	 * two reduction that still covers the requested size, so large pages are never decoded at
	 * full size for a small target. A width or height of 0 or less keeps the stored size.
	 */
	public Bitmap LoadImage(String name, int width, int height) {
		// A size of 0 or less on either side falls back to the stored size.
		if (width <= 0 || height <= 0)
			return LoadImage(name);
		byte[] data = loadBytes(name);
		if (data == null)
			return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			if (options.outWidth > 0 && options.outHeight > 0) {
				// Each doubling must still cover both sides. For a stored 2000x1500 page and a
				// 400x300 target, 2 gives 1000x750 and 4 gives 500x375, which both cover it, while
				// 8 would give 250 wide, so the size stays at 4 and 500x375 is scaled down to
				// 400x300.
				while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
					sampleSize *= 2;
			}
			// New options, so inJustDecodeBounds is off and this decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null)
				return null;
			// A decode that already has the target size is returned without a scaled copy.
			if (bitmap.getWidth() == width && bitmap.getHeight() == height)
				return bitmap;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap can return the same bitmap it was given, and that one must not be
			// recycled.
			if (scaled != bitmap)
				bitmap.recycle();
			return scaled;
		} catch (OutOfMemoryError e) {
			Log.e(DEV, "LoadImage OutOfMemoryError " + name + " " + width + "x" + height);
			return null;
		}
	}

	/**
	 * The absolute path of a media file: the stored file (under its name or as .dat) when one
	 * exists, otherwise <book>/<Resource>/<name>, which callers test for themselves.
	 */
	public String LoadMedia(String name) {
		File file = findFile(name);
		if (file != null)
			return file.getAbsolutePath();
		// This path is returned even when no file exists there.
		return getResourceDirectory() + File.separator + name;
	}

	/**
	 * The path of the file that stores the resource, for deleting it: the file under its own name
	 * when that exists, else the .dat file.
	 */
	public String getFilePath(String name) {
		File file = findFile(name);
		if (file != null)
			return file.getAbsolutePath();
		// With no stored file, the .dat path is returned.
		return getDatPath(getResourceDirectory() + File.separator + name);
	}

	private String getResourceDirectory() {
		return Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath;
	}

	/**
	 * The page path with its extension replaced by .dat; a name without an extension gets .dat
	 * appended.
	 */
	private String getDatPath(String path) {
		// Only a dot after the last separator counts as an extension: "/r/page1.jpg" gives
		// "/r/page1.dat", and "/r/v1.2/page" gives "/r/v1.2/page.dat".
		int dot = path.lastIndexOf(".");
		if (dot > path.lastIndexOf(File.separator))
			return path.substring(0, dot) + ".dat";
		return path + ".dat";
	}

	/**
	 * An absolute path is taken as it is; a name is looked up in the resource folder, first under
	 * its own name, then as .dat.
	 */
	private File findFile(String name) {
		// A null or empty name finds nothing, so it never resolves to the resource folder itself.
		if (name == null || name.equals(""))
			return null;
		File file = new File(name);
		// An absolute path is used only when it names an existing file. Otherwise it is looked up
		// in the resource folder like any name.
		if (file.isAbsolute() && file.isFile())
			return file;
		file = new File(getResourceDirectory() + File.separator + name);
		if (file.isFile())
			return file;
		// The .dat variant is built from the full path, so dots in folder names stay as they are.
		file = new File(getDatPath(file.getPath()));
		if (file.isFile())
			return file;
		return null;
	}

	/**
	 * The bytes of the picture, decrypted when it is not a picture as stored and the book cipher
	 * is on. A bundled single book that is not on the storage is read from the assets.
	 */
	private byte[] loadBytes(String name) {
		File file = findFile(name);
		try {
			if (file != null) {
				byte[] data = FileOperation.getBytesFromFile(file);
				// Bytes that decode as a picture are returned as stored, so plain and encrypted
				// files can sit in one book. With the cipher off, undecodable bytes are returned
				// too, and decoding them then gives null.
				if (isPicture(data) || !(Config.cipherEnable && GlobalSetting.isCipherEnable))
					return data;
				// The file is read again from its start through the decrypting stream from
				// CipherInit.getDeCipher().
				CipherInputStream cin = new CipherInputStream(new FileInputStream(file), CipherInit.getDeCipher());
				try {
					return FileOperation.getBytesFromInputStream(cin);
				} finally {
					cin.close();
				}
			}
			// The assets are the fallback only for a bundled single book without expansion files.
			// A null name gets no asset lookup.
			if (Config.resourceIsSingleBook && !Config.apkExpansionFilesEnable && Config.assetManager != null && name != null) {
				// singleBookRootPath is joined without a separator, here and for index.dat in
				// Main, so it has to end with one. Asset paths always use "/".
				return loadAssetBytes(Config.singleBookRootPath + Config.ResourceDirectoryPath + "/" + name);
			}
		} catch (Exception e) {
			Log.e(DEV, "loadBytes " + name + " " + e.toString());
		}
		Log.w(DEV, "resource not found: " + name);
		return null;
	}

	private byte[] loadAssetBytes(String assetPath) {
		// The asset is tried under its own name before .dat, in the same order as findFile.
		String[] candidates = { assetPath, getDatPath(assetPath) };
		for (String candidate : candidates) {
			try {
				InputStream in = Config.assetManager.open(candidate);
				try {
					return FileOperation.getBytesFromInputStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// not in the assets under this name
			}
		}
		return null;
	}

	/**
	 * This decodes the header only, so telling plain from encrypted data allocates no pixels.
	 */
	private boolean isPicture(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return options.outWidth > 0 && options.outHeight > 0;
	}
}
