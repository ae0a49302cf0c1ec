package jalsanor.hamastars.ebook.EPubReader;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers of the ePub reader.
 */
public class EPubUtility {

	public static void logMsg(String tag, String method, String msg) {
		Log.d(tag, method + ": " + msg);
	}

	/**
	 * The index (from 0) of the page file in the spine (EPubBookProperty.getPageUrlList()) that
	 * the address shows, -1 when it is no page file of the book. The address may be a path or a
	 * file:// address, with or without #fragment and %-escapes.
	 */
	public static int urlToFilePageIndex(String url) {
		if (url == null || EPubReader.ePubBookProperty == null)
			return -1;
		String path = url;
		if (path.startsWith("file://"))
			path = path.substring("file://".length());
		if (path.indexOf('#') >= 0)
			path = path.substring(0, path.indexOf('#'));
		if (path.indexOf('?') >= 0)
			path = path.substring(0, path.indexOf('?'));
		// Decoding comes after cutting off # and ?, so an escaped %23 or %3F in a file name stays
		// part of the path.
		path = Uri.decode(path);
		// normalize removes "." and ".." segments, so "Text/../p1.xhtml" is looked up as
		// "/p1.xhtml".
		return EPubReader.ePubBookProperty.getPageUrlList().indexOf(new File(path).toURI().normalize().getPath());
	}

	/**
	 * Unpacks the ePub (a zip archive) into the folder. Entries that would land outside the folder
	 * are skipped.
	 */
	public static void unzip(File ePubFile, File folder) throws IOException {
		// The separator is added so that a sibling folder whose name starts the same way (for
		// "/books/a", the folder "/books/ab") does not pass the prefix test at the check below.
		String root = folder.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(ePubFile);
		try {
			java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				// getCanonicalPath resolves ".." segments and links, so an entry named like "../x"
				// comes out outside root and is skipped, not written.
				if (!target.getCanonicalPath().startsWith(root)) {
					logMsg("EPubUtility", "unzip", "skipped " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry may come before its folder's entry, or have none, so the parent
				// folders are made here.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
						out.write(buffer, 0, read);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
