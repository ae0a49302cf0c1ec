package jalsanor.hamastars.ebook.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * Static file helpers: copy, delete, read and write files, and turn bitmaps and views into bytes.
 * None of the methods throws for an I/O failure except the two byte readers, whose callers handle
 * IOException; the others log the failure and report it through their return value.
 */
public class FileOperation {

	private static final String DEV = "FileOperation";
	private static final int BUFFER_SIZE = 8192;
	// Connect and read limits for getUrlBitMap, in milliseconds.
	private static final int URL_TIMEOUT = 20000;

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] VIDEO_EXTENSIONS = { "mp4", "3gp", "3g2", "m4v", "mov", "avi", "mkv", "wmv", "flv", "webm", "mpg", "mpeg", "ts" };

	/**
	 * Deletes everything inside the folder, sub-folders included, and keeps the folder itself.
	 */
	public static void delAllFileFromFolder(String folderPath) {
		File folder = new File(folderPath);
		// Null when the path is missing, not a folder or unreadable; nothing is deleted then.
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			// A child that cannot be deleted is logged, and the rest are still tried.
			if (!deleteRecursively(child))
				DebugMessage.errorLog(DEV, "delAllFileFromFolder", "cannot delete " + child.getAbsolutePath());
		}
	}

	/**
	 * Deletes the folder with all its content. Returns true when nothing is left at the path.
	 */
	public static boolean delFolder(String folderPath) {
		File folder = new File(folderPath);
		// A path with nothing at it counts as deleted.
		if (!folder.exists())
			return true;
		boolean result = deleteRecursively(folder);
		if (!result)
			DebugMessage.errorLog(DEV, "delFolder", "cannot delete " + folder.getAbsolutePath());
		return result;
	}

	/**
	 * Deletes one file. Returns true when no file is left at the path.
	 */
	public static boolean delFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists())
			return true;
		boolean result = file.delete();
		if (!result)
			DebugMessage.errorLog(DEV, "delFile", "cannot delete " + file.getAbsolutePath());
		return result;
	}

	private static boolean deleteRecursively(File file) {
		boolean result = true;
		// Children go first, because a folder can be deleted only once it is empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					result &= deleteRecursively(child);
			}
		}
		// The delete runs before the result is checked, so every entry is tried even after a
		// failure. The result is false when any part stayed.
		return file.delete() && result;
	}

	/**
	 * Turns a Uri handed over by another app into something the importer can open: the file path
	 * for a file Uri; for a content Uri the path of the media store entry, or else a copy of the
	 * content in the app's Download folder under the name the provider reports (the extension
	 * decides how the file is imported); any other Uri, such as a web address, as its text.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		// No scheme means a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))
			return uri.getPath();
		// Other schemes, such as http, are handed on as the address itself.
		if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))
			return uri.toString();

		ContentResolver resolver = context.getContentResolver();
		String displayName = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The DATA column may be missing or name a path this app cannot read; the content
				// is copied then.
				int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (dataIndex >= 0) {
					String dataPath = cursor.getString(dataIndex);
					if (dataPath != null && new File(dataPath).canRead())
						return dataPath;
				}
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0)
					displayName = cursor.getString(nameIndex);
			}
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "getRealPathFromURI", "query failed: " + e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (displayName == null || displayName.equals(""))
			displayName = uri.getLastPathSegment();
		if (displayName == null || displayName.equals(""))
			displayName = "imported_" + System.currentTimeMillis();
		// Only the last segment is kept, so a provider name cannot lead outside the folder.
		displayName = displayName.substring(displayName.lastIndexOf('/') + 1);

		File downloadDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath
				+ File.separator + "Download");
		if (!downloadDirectory.exists())
			downloadDirectory.mkdirs();
		// A file of the same name in Download is replaced.
		File target = new File(downloadDirectory, displayName);
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			// openInputStream can return null, and nothing is copied then.
			if (in == null)
				return null;
			if (!writeStream(in, target))
				return null;
			return target.getAbsolutePath();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "getRealPathFromURI", "IOException = " + e.toString());
			return null;
		} catch (SecurityException e) {
			DebugMessage.errorLog(DEV, "getRealPathFromURI", "SecurityException = " + e.toString());
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Copies a file, replacing the target and creating its folder when needed.
	 */
	public static boolean copyFile(String fromPath, String toPath) {
		File from = new File(fromPath);
		if (!from.isFile()) {
			DebugMessage.errorLog(DEV, "copyFile", "source is not a file: " + fromPath);
			return false;
		}
		File to = new File(toPath);
		if (isSameFile(from, to))
			return true;
		InputStream in = null;
		try {
			in = new FileInputStream(from);
			return writeStream(in, to);
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "copyFile", "IOException = " + e.toString());
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Copies a file like copyFile, forces the copy to storage and then checks that the copy has
	 * exactly the size of the source. A copy that does not match is deleted and false returned.
	 */
	public static boolean copyFileAccurate(String fromPath, String toPath) {
		File from = new File(fromPath);
		File to = new File(toPath);
		if (!from.isFile()) {
			DebugMessage.errorLog(DEV, "copyFileAccurate", "source is not a file: " + fromPath);
			return false;
		}
		if (isSameFile(from, to))
			return true;
		File parent = to.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.flush();
			// sync forces the bytes to storage before the size check. A failure here also deletes
			// the copy.
			out.getFD().sync();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "copyFileAccurate", "IOException = " + e.toString());
			// Closed before the delete and set to null, so finally does not close it again.
			closeQuietly(out);
			out = null;
			to.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		// Checked after both streams are closed, so the length covers everything written.
		if (to.length() != from.length()) {
			DebugMessage.errorLog(DEV, "copyFileAccurate", "size differs: " + from.length() + " / " + to.length());
			to.delete();
			return false;
		}
		return true;
	}

	/**
	 * Copies an asset (path from the assets root, e.g. "drawable/...") to a file.
	 */
	public static boolean copyAssetsFile(String assetPath, String toPath) {
		InputStream in = null;
		try {
			in = Config.assetManager.open(assetPath);
			return writeStream(in, new File(toPath));
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "copyAssetsFile", "IOException = " + e.toString());
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Compresses a bitmap at full quality; a null format means PNG.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
		return Bitmap2Bytes(bitmap, format, 100);
	}

	/**
	 * Compresses a bitmap with the given format (null means PNG) and quality (0 to 100).
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (format == null)
			format = Bitmap.CompressFormat.PNG;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value.
		bitmap.compress(format, quality, baos);
		return baos.toByteArray();
	}

	/**
	 * Appends the second bitmap to the first, drawn at width x height: below it when orientation
	 * is "vertical" (any case), otherwise to its right. A null first bitmap starts a new strip.
	 * The result is always a new bitmap; neither input is recycled.
	 */
	public static Bitmap combineBitmaps(Bitmap first, Bitmap second, String orientation, int width, int height) {
		// A size of zero or less means the second bitmap's own size, so second must not be null.
		if (width <= 0)
			width = second.getWidth();
		if (height <= 0)
			height = second.getHeight();
		boolean vertical = orientation != null && orientation.equalsIgnoreCase("vertical");

		int resultWidth;
		int resultHeight;
		Rect secondRect;
		if (first == null) {
			resultWidth = width;
			resultHeight = height;
			secondRect = new Rect(0, 0, width, height);
		} else if (vertical) {
			// Example: first 100 x 50 and second drawn at 80 x 30, vertically, give 100 x 80 with
			// the second at (0, 50)-(80, 80). The uncovered part stays transparent.
			resultWidth = Math.max(first.getWidth(), width);
			resultHeight = first.getHeight() + height;
			secondRect = new Rect(0, first.getHeight(), width, first.getHeight() + height);
		} else {
			resultWidth = first.getWidth() + width;
			resultHeight = Math.max(first.getHeight(), height);
			secondRect = new Rect(first.getWidth(), 0, first.getWidth() + width, height);
		}

		Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (first != null)
			canvas.drawBitmap(first, 0, 0, null);
		// The second bitmap is scaled to fill secondRect.
		canvas.drawBitmap(second, null, secondRect, null);
		return result;
	}

	/**
	 * Draws a view into a new bitmap of the view's size. A view that has not been laid out yet
	 * is measured and laid out at its wanted size first.
	 */
	public static Bitmap loadBitmapFromView(View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			// UNSPECIFIED lets the view pick its own size. layout then gives it that size, so draw
			// has bounds to paint.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			width = view.getMeasuredWidth();
			height = view.getMeasuredHeight();
			view.layout(0, 0, width, height);
		}
		return loadBitmapFromView(view, width, height);
	}

	/**
	 * Draws a view into a new bitmap of width x height (at least 1 x 1).
	 */
	public static Bitmap loadBitmapFromView(View view, int width, int height) {
		// Bitmap.createBitmap throws for a zero width or height, hence the minimum of 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getBytesFromInputStream(in);
		} finally {
			// The stream is closed even when reading throws; the IOException still reaches the
			// caller.
			in.close();
		}
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1)
			baos.write(buffer, 0, read);
		return baos.toByteArray();
	}

	/**
	 * Total size in bytes of all files under the folder (or of the file itself).
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists())
			return 0;
		if (dir.isFile())
			return dir.length();
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				size += getDirSize(child);
		}
		return size;
	}

	/**
	 * The file name without folder and extension: "a/b/report.pdf" gives "report".
	 */
	public static String getFileName(String path) {
		// Both slash and backslash count as separators. dot > 0 keeps a name that only starts with
		// a dot, such as ".nomedia", whole.
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		return name;
	}

	/**
	 * Downloads and decodes an image. Returns null when the address cannot be read or is not an
	 * image.
	 */
	public static Bitmap getUrlBitMap(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(URL_TIMEOUT);
			conn.setReadTimeout(URL_TIMEOUT);
			conn.setDoInput(true);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DebugMessage.errorLog(DEV, "getUrlBitMap", "HTTP " + conn.getResponseCode() + " for " + url);
				return null;
			}
			in = conn.getInputStream();
			// decodeStream gives null for data that is not an image.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "getUrlBitMap", "Exception = " + e.toString());
			return null;
		} finally {
			closeQuietly(in);
			if (conn != null)
				conn.disconnect();
		}
	}

	public static boolean isImage(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isVideo(String path) {
		return hasExtension(path, VIDEO_EXTENSIONS);
	}

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null)
			return false;
		// Only the last extension counts: "book.tar.gz" gives "gz". Lowercasing with Locale.US
		// makes "JPG" match whatever the device language.
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		String extension = name.substring(dot + 1).toLowerCase(Locale.US);
		for (String candidate : extensions) {
			if (candidate.equals(extension))
				return true;
		}
		return false;
	}

	/**
	 * The whole file as UTF-8 text, exactly as stored. An unreadable file gives "".
	 */
	public static String readDataFromFile(String filePath) {
		try {
			return new String(getBytesFromFile(new File(filePath)), Charset.forName("UTF-8"));
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "readDataFromFile", "IOException = " + e.toString());
			return "";
		}
	}

	/**
	 * Writes the bytes to the file, replacing it and creating its folder when needed.
	 */
	public static boolean saveByteToFile(String filePath, byte[] data) {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "saveByteToFile", "IOException = " + e.toString());
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file; readDataFromFile gives it back unchanged.
	 */
	public static boolean writeStringToFile(String filePath, String text) {
		return saveByteToFile(filePath, text.getBytes(Charset.forName("UTF-8")));
	}

	private static boolean writeStream(InputStream in, File to) {
		File parent = to.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = null;
		try {
			// An existing target is truncated and overwritten.
			out = new FileOutputStream(to);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return true;
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "writeStream", "IOException = " + e.toString() + " (" + to.getAbsolutePath() + ")");
			// A partly written file is removed, so no truncated copy is left behind.
			closeQuietly(out);
			out = null;
			to.delete();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Copying a file onto itself would truncate it before it is read, so such a copy is skipped.
	 */
	private static boolean isSameFile(File from, File to) {
		try {
			return from.getCanonicalPath().equals(to.getCanonicalPath());
		} catch (IOException e) {
			// Falls back to absolute paths, which differ for the same file reached through ".." or
			// a link.
			return from.getAbsolutePath().equals(to.getAbsolutePath());
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "closeQuietly", "IOException = " + e.toString());
		}
	}
}
