package jalsanor.hamastars.ebook.Loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * Imports book archives (zip files) into a bookcase folder: each archive becomes the book folder
 * &lt;target&gt;/&lt;archive name without extension&gt;/. The bookcase hands over the archives one by one
 * (setPath), the folders of books that the import replaces (setDeleteTargetFilePath) and then
 * starts the import (unZipFile), which runs on its own thread behind a progress dialog and
 * refreshes the bookcase when it is done. An archive that is imported is deleted, so it is not
 * offered again.
 */
public class Unzipper {
	String DEV = "Unzipper";

	private Context context;
	/** folder that receives the book folders */
	private String targetDirectoryPath;
	private ArrayList<String> zipPathList = new ArrayList<String>();
	private List<String> deleteTargetFilePath = new ArrayList<String>();
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public ProgressDialog progressDialog = null;

	public Unzipper(Context context, String targetDirectoryPath) {
		this.context = context;
		this.targetDirectoryPath = targetDirectoryPath;
	}

	/** Adds one archive to the import; each call adds another. */
	public void setPath(String zipFilePath) {
		// A null path or one already given is ignored, so no archive is unpacked twice in one
		// import.
		if (zipFilePath != null && !zipPathList.contains(zipFilePath))
			zipPathList.add(zipFilePath);
	}

	/** Book folders that are deleted before the archives are unpacked. */
	public void setDeleteTargetFilePath(ArrayList<String> deleteTargetFilePath) {
		// The list is copied, so later changes by the caller do not reach the import.
		this.deleteTargetFilePath = (deleteTargetFilePath == null) ? new ArrayList<String>()
				: new ArrayList<String>(deleteTargetFilePath);
	}

	/**
	 * Starts the import of every archive given so far. Called on the UI thread; the work runs on
	 * a new thread and the list of archives is emptied for the next import.
	 */
	public void unZipFile() {
		// The lists are taken and emptied before the thread starts. Calls made while it runs then
		// prepare the next import and leave this one's lists alone.
		final ArrayList<String> zipPaths = new ArrayList<String>(zipPathList);
		final List<String> deletePaths = deleteTargetFilePath;
		zipPathList.clear();
		deleteTargetFilePath = new ArrayList<String>();
		// With no archives there is no dialog, and the folders to delete are dropped without being
		// deleted.
		if (zipPaths.size() == 0)
			return;

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(Utility.getString("loadingpleasewait", "載入中，請稍候！"));
		// The dialog cannot be cancelled. It closes only when the last archive is done.
		progressDialog.setCancelable(false);
		// Progress counts archives, not bytes.
		progressDialog.setMax(zipPaths.size());
		progressDialog.setProgress(0);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// Replaced books are removed before any archive is unpacked, so old files do not
				// mix with the new ones.
				for (String path : deletePaths) {
					Log.d(DEV, "delete replaced book " + path);
					FileOperation.delFolder(path);
				}

				final ArrayList<String> failed = new ArrayList<String>();
				for (int i = 0; i < zipPaths.size(); i++) {
					String zipPath = zipPaths.get(i);
					// Only an archive that unpacked is deleted. A failed one stays where it was
					// and is named in the toast.
					if (!unZip(zipPath))
						failed.add(new File(zipPath).getName());
					else
						new File(zipPath).delete(); // the book is in the bookcase now
					final int done = i + 1;
					uiHandler.post(new Runnable() {
						public void run() {
							if (progressDialog != null)
								progressDialog.setProgress(done);
						}
					});
				}

				// Posted after every progress update on the same main-thread handler, so it runs
				// after all of them.
				uiHandler.post(new Runnable() {
					public void run() {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						progressDialog = null;
						if (failed.size() > 0)
							new ToastMsg(context, Utility.getString("unzipFailed", "解壓縮失敗") + ": " + failed.toString());
						if (FliperBookCase.fliperBookCase != null)
							FliperBookCase.fliperBookCase.reFreshAllBook();
					}
				});
			}
		}).start();
	}

	/**
	 * Unpacks one archive into its book folder. Entries whose names lead outside that folder
	 * (for example through "../") are skipped. A failed archive leaves no half book behind in a
	 * folder it created.
	 */
	private boolean unZip(String zipPath) {
		String name = new File(zipPath).getName();
		// Only the last extension is cut: "book.v2.zip" gives "book.v2". A name starting with its
		// only dot (".zip") is kept whole.
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		String bookFolder = targetDirectoryPath + File.separator + name;
		Log.d(DEV, "unzip " + zipPath + " to " + bookFolder);
		// Checked before mkdirs, so a failed import removes only a folder it created itself.
		boolean folderExisted = new File(bookFolder).exists();
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			// An invalid archive is rejected before the folder is made, so there is nothing to
			// remove.
			if (!zipFile.isValidZipFile()) {
				Log.e(DEV, "not a zip file: " + zipPath);
				return false;
			}
			new File(bookFolder).mkdirs();
			List headerList = zipFile.getFileHeaders();
			for (int i = 0; i < headerList.size(); i++) {
				FileHeader fileHeader = (FileHeader) headerList.get(i);
				// Each entry is checked on its own. A skipped entry does not fail the archive.
				if (isInsideDirectory(bookFolder, fileHeader.getFileName()))
					zipFile.extractFile(fileHeader, bookFolder);
				else
					Log.e(DEV, "entry outside the book folder skipped: " + fileHeader.getFileName());
			}
			// True even when entries were skipped.
			return true;
		} catch (ZipException e) {
			Log.e(DEV, "unzip " + zipPath + " failed: " + e.toString());
			// A folder that was already there is kept, with whatever was extracted into it.
			if (!folderExisted)
				FileOperation.delFolder(bookFolder);
			return false;
		}
	}

	private static boolean isInsideDirectory(String directoryPath, String entryName) {
		try {
			String basePath = new File(directoryPath).getCanonicalPath();
			String targetPath = new File(directoryPath, entryName).getCanonicalPath();
			// Canonical paths resolve ".." and links. The added separator keeps "/b/book2" from
			// counting as inside "/b/book". Entry "../x" under "/b/book" gives "/b/x", which is
			// outside.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
