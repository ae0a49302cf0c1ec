package jalsanor.hamastars.ebook.Web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 電子書下載
 *
 * Downloads books into the bookcase. A book file (an archive with the book's index.dat and
 * Resource folder, an ePub or a PDF) is fetched from a web address, a local file or a content
 * address into Config.ZipRootDirectoryPath and then put into its book folder:
 * <pre>
 * &lt;SDCardRoot&gt;/&lt;parent folder of Config.RootDirectoryPath&gt;/&lt;category folder&gt;/&lt;book file name&gt;
 * </pre>
 * (meeting hub: &lt;BaseTargetDirectoryPath&gt;/&lt;meetingRoomID&gt;/&lt;category folder&gt;/&lt;book file name&gt;),
 * the path the bookcase shows for a book in the download queue. An archive is unpacked into that
 * folder; an ePub becomes &lt;book&gt;/&lt;book file name&gt;.epub and a PDF &lt;book&gt;/&lt;book file name&gt;.pdf.
 * The downloaded archive stays in the zip folder (BookEventFunction.deleteAPA removes it with the
 * book).
 * <p>
 * Every book goes through DownloadQueue.downloadURLQueue: downloadToSDCard puts the address into
 * the queue when it is not there yet (under the category the user last chose) and attaches a
 * MyDownloadThread to the entry. One book downloads at a time, in queue order; when one ends,
 * the next waiting entry starts. An entry that the bookcase removes from the queue (cancel) stops
 * its thread. When the download offset is enabled a paused or broken download continues from the
 * bytes already on storage. When the book is in place the entry leaves the queue and the bookcase
 * is refreshed.
 */
public class DownLoader {
	String DEV = "DownLoader";

	private static final int KIND_BOOK = 0;
	private static final int KIND_EPUB = 1;
	private static final int KIND_PDF = 2;

	/** results of one attempt to transfer a file */
	private static final int TRANSFER_DONE = 0;
	private static final int TRANSFER_PAUSED = 1;
	private static final int TRANSFER_CANCELLED = 2;

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 30000;
	/** how often a broken transfer is tried again from where it stopped */
	private static final int RETRY_TIMES = 3;
	/** shortest time between two progress updates on the screen */
	private static final long PROGRESS_INTERVAL = 300;

	/** note files being saved now, so that a second request for the same file does nothing */
	private static final Set<String> savingFileUrls = new HashSet<String>();

	private Context context;
	private String url = null;
	private String returnUrl = null;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/** set once the threads restored by the bookcase have been given a chance to continue */
	private boolean restoreResumePosted = false;

	/**
	 * A downloader without a file of its own; the bookcase uses it to rebuild the saved download
	 * queue (new MyDownloadThread(offset, total, url)).
	 */
	public DownLoader(Context context) {
		this.context = context;
	}

	/**
	 * @param url web address (http, https), local path, file:// or content:// address of the file
	 */
	public DownLoader(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	/**
	 * @param returnUrl page to go back to after the download (the "?rurl=" part of an opening
	 *            address): when the book is in place the bookcase is opened with it
	 */
	public DownLoader(Context context, String url, String returnUrl) {
		this.context = context;
		this.url = url;
		this.returnUrl = returnUrl;
	}

	/**
	 * Downloads the book file into the bookcase.
	 *
	 * @param showProgress show a progress window while the file downloads
	 * @param offsetDownload continue a broken or paused download from the bytes already stored
	 * @param extension extension of the file (book archive, "epub", "pdf"; "xml" is a note file,
	 *            see downloadSaveFileToSDCard)
	 */
	public void downloadToSDCard(boolean showProgress, boolean offsetDownload, String extension) {
		DebugMessage.functionLog(DEV, "downloadToSDCard");
		if (url == null || url.equals("")) {
			DebugMessage.errorLog(DEV, "downloadToSDCard", "no file address");
			return;
		}
		String ext = normalizeExtension(extension);
		if (ext.equals("xml")) {
			// a note file is no book: it leaves the queue and is saved for its book
			removeWaitingEntry(url);
			downloadSaveFileToSDCard();
			return;
		}
		if (ext.equals("pdf")) {
			enqueue(KIND_PDF, showProgress, offsetDownload, ext);
			return;
		}
		enqueue(isEPubExtension(ext) ? KIND_EPUB : KIND_BOOK, showProgress, offsetDownload, ext);
	}

	/**
	 * Downloads a PDF into the bookcase: it becomes a book folder holding the PDF, which opens in
	 * the PDF viewer.
	 */
	public void downloadPDF(boolean showProgress, String extension) {
		DebugMessage.functionLog(DEV, "downloadPDF");
		if (url == null || url.equals("")) {
			DebugMessage.errorLog(DEV, "downloadPDF", "no file address");
			return;
		}
		String ext = normalizeExtension(extension);
		enqueue(KIND_PDF, showProgress, Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading,
				ext.equals("") ? "pdf" : ext);
	}

	/**
	 * Downloads a note file (the XML of a book's notes) that was opened from outside the app. Its
	 * name is the name of the book folder it belongs to ("&lt;book&gt;.xml"); it is saved as the
	 * book's downloaded notes (&lt;book&gt;/&lt;Config.downloadSaveFileFileName&gt;.xml) and the book is
	 * opened. Without such a book nothing is saved.
	 */
	public void downloadSaveFileToSDCard() {
		DebugMessage.functionLog(DEV, "downloadSaveFileToSDCard");
		if (url == null || url.equals(""))
			return;
		final String source = url;
		if (!startSaving(source))
			return;

		new Thread(new Runnable() {
			public void run() {
				try {
					String bookName = baseName(source);
					final String bookPath = findBookFolderByName(bookName);
					if (bookPath == null) {
						DebugMessage.errorLog(DEV, "downloadSaveFileToSDCard", "no book named " + bookName);
						new ToastMsg(context, Utility.getString("noBookForNote", "找不到此筆記的書籍") + ": " + bookName);
						return;
					}
					File target = new File(bookPath + File.separator + Config.downloadSaveFileFileName + ".xml");
					if (!fetchToFile(source, target)) {
						new ToastMsg(context, Utility.getString("downloadFailed", "下載失敗"));
						return;
					}
					new ToastMsg(context, Utility.getString("noteDownloaded", "筆記下載完成"));
					uiHandler.post(new Runnable() {
						public void run() {
							OpenBookOperation.getSelf().startBook(context, bookPath);
						}
					});
				} finally {
					endSaving(source);
				}
			}
		}).start();
	}

	/**
	 * Downloads a note file for the book that is open in the reader: it is saved as the book's
	 * downloaded notes (&lt;target&gt;/&lt;Config.downloadSaveFileFileName&gt;.xml), which the reader loads
	 * and shows.
	 */
	public void downloadSaveFileToSDCardByBook() {
		DebugMessage.functionLog(DEV, "downloadSaveFileToSDCardByBook");
		final String bookPath = Config.getTargetDirectoryPath();
		if (url == null || url.equals("") || bookPath == null || bookPath.equals(""))
			return;
		final String source = url;
		if (!startSaving(source))
			return;

		new Thread(new Runnable() {
			public void run() {
				try {
					File target = new File(bookPath + File.separator + Config.downloadSaveFileFileName + ".xml");
					if (!fetchToFile(source, target)) {
						new ToastMsg(context, Utility.getString("downloadFailed", "下載失敗"));
						return;
					}
					uiHandler.post(new Runnable() {
						public void run() {
							// the reader reads the file again and switches to the downloaded notes
							if (Main.controller != null && bookPath.equals(Config.getTargetDirectoryPath())) {
								Main.controller.loadUserCreateObject();
								Main.controller.noteSource = GlobalSetting.NoteSource.local;
								Main.controller.changeNoteSource();
							}
							new ToastMsg(context, Utility.getString("noteDownloaded", "筆記下載完成"));
						}
					});
				} finally {
					endSaving(source);
				}
			}
		}).start();
	}

	// ------------------------------------------------------------------------------------------
	// queue

	/**
	 * Puts the file into the queue (if it is not there), gives its entry a thread and starts the
	 * next waiting download when none is running.
	 */
	private void enqueue(int kind, boolean showProgress, boolean offsetDownload, String extension) {
		DownloadingBook entry = ensureQueued(url);
		boolean waiting;
		synchronized (queueLock()) {
			Thread thread = entry.getDownloadThread();
			if (thread instanceof MyDownloadThread && thread.isAlive()) {
				MyDownloadThread downloadThread = (MyDownloadThread) thread;
				if (downloadThread.isPause()) {
					// asked again: the paused download goes on
					if (!DownloadQueue.isHaveBookDownloading())
						downloadThread.restart();
				} else {
					new ToastMsg(context, Utility.getString("fileDownloading", "檔案下載中"));
				}
				return;
			}
			if (thread instanceof MyDownloadThread && !((MyDownloadThread) thread).hasStarted()) {
				// a waiting download that the user asks for again no longer waits for the user
				((MyDownloadThread) thread).pause = false;
			} else {
				MyDownloadThread newThread = new MyDownloadThread(kind, 0, 0, url, showProgress,
						offsetDownload, extension, returnUrl);
				entry.setDownloadThread(newThread);
			}
			waiting = DownloadQueue.isHaveBookDownloading();
		}
		if (waiting)
			new ToastMsg(context, Utility.getString("addToDownloadQueue", "已加入下載佇列"));
		startNextDownload();
	}

	/**
	 * The queue entry of the address, put into the queue under the category the user chose last
	 * when it is not there.
	 */
	private DownloadingBook ensureQueued(String address) {
		DownloadingBook entry = findEntry(address);
		if (entry != null)
			return entry;
		if (GlobalSetting.dataOpenHelper != null) {
			ImportingBookOperation.insertIntoDownloadingQueue(address, GlobalSetting.latestSelectedBookCaseCategoryID, context, "");
		}
		entry = findEntry(address);
		if (entry == null) {
			synchronized (queueLock()) {
				entry = new DownloadingBook(address, Config.defaultBookFolderName, "");
				DownloadQueue.downloadURLQueue.add(entry);
			}
		}
		return entry;
	}

	private static Object queueLock() {
		if (DownloadQueue.downloadURLQueue == null)
			DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
		return DownloadQueue.downloadURLQueue;
	}

	private static DownloadingBook findEntry(String address) {
		synchronized (queueLock()) {
			for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
				if (book.getUrlPath().equalsIgnoreCase(address))
					return book;
			}
		}
		return null;
	}

	/** Takes an entry out of the queue unless its download is running. */
	private static void removeWaitingEntry(String address) {
		synchronized (queueLock()) {
			for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
				DownloadingBook book = DownloadQueue.downloadURLQueue.get(i);
				if (book.getUrlPath().equalsIgnoreCase(address)) {
					Thread thread = book.getDownloadThread();
					if (thread == null || !thread.isAlive())
						DownloadQueue.downloadURLQueue.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Starts the first waiting entry of the queue unless a download is running. Entries queued
	 * without a thread get one with the usual settings; a note file in the queue is saved instead.
	 * Paused entries wait for the user.
	 */
	private void startNextDownload() {
		String noteFileUrl = null;
		synchronized (queueLock()) {
			if (DownloadQueue.isHaveBookDownloading())
				return;
			for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
				DownloadingBook book = DownloadQueue.downloadURLQueue.get(i);
				Thread thread = book.getDownloadThread();
				if (thread == null) {
					String ext = normalizeExtension(ImportingBookOperation.getExtension(book.getUrlPath()));
					if (ext.equals("xml")) {
						DownloadQueue.downloadURLQueue.remove(i);
						noteFileUrl = book.getUrlPath();
						break;
					}
					int kind = ext.equals("pdf") ? KIND_PDF : (isEPubExtension(ext) ? KIND_EPUB : KIND_BOOK);
					MyDownloadThread newThread = new MyDownloadThread(kind, 0, 0, book.getUrlPath(), true,
							Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading, ext, null);
					book.setDownloadThread(newThread);
					newThread.startOnce();
					return;
				}
				if (thread instanceof MyDownloadThread) {
					MyDownloadThread downloadThread = (MyDownloadThread) thread;
					if (!downloadThread.hasStarted() && !downloadThread.isPause()) {
						downloadThread.startOnce();
						return;
					}
				}
			}
		}
		if (noteFileUrl != null) {
			new DownLoader(context, noteFileUrl).downloadSaveFileToSDCard();
			startNextDownload();
		}
	}

	// ------------------------------------------------------------------------------------------
	// the download of one book

	/**
	 * The download of one queued file. It finds its entry in the queue by itself (or by its
	 * address), transfers the file, puts the book into its folder, leaves the queue and starts
	 * the next waiting download. It stops when its entry leaves the queue (cancel).
	 */
	public class MyDownloadThread extends Thread {
		private final int kind;
		private final String downloadUrl;
		private final boolean showProgress;
		private final boolean enableOffsetDownload;
		private final String extension;
		private final String threadReturnUrl;

		private volatile int downloadOffset = 0;
		private volatile int totalSize = 0;
		private volatile boolean pause = false;
		private volatile boolean downloaded = false;
		private volatile boolean finish = false;
		private boolean started = false;
		private final Object pauseLock = new Object();

		private ProgressDialog progressDialog = null;
		private long lastProgressTime = 0;
		private int lastProgress = -1;

		/**
		 * A download restored from the saved queue: it goes on from offset (of total bytes) with
		 * the usual settings for its file. The restored downloads continue one after the other as
		 * soon as the bookcase has put them back into the queue.
		 */
		public MyDownloadThread(int offset, int total, String url) {
			this(kindOf(url), offset, total, url, true, Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading,
					normalizeExtension(ImportingBookOperation.getExtension(url)), null);
			if (!restoreResumePosted) {
				restoreResumePosted = true;
				uiHandler.post(new Runnable() {
					public void run() {
						startNextDownload();
					}
				});
			}
		}

		private MyDownloadThread(int kind, int offset, int total, String url, boolean showProgress,
				boolean enableOffsetDownload, String extension, String returnUrl) {
			this.kind = kind;
			this.downloadUrl = url;
			this.showProgress = showProgress;
			this.enableOffsetDownload = enableOffsetDownload;
			this.extension = extension;
			this.threadReturnUrl = returnUrl;
			this.downloadOffset = Math.max(0, offset);
			this.totalSize = Math.max(0, total);
			setName(DEV + " " + url);
		}

		/** true while the download is held by pause(); restart() lets it go on */
		public boolean isPause() {
			return pause;
		}

		/**
		 * Holds the download: the connection is closed and the bytes so far stay on storage.
		 */
		public void pause() {
			DebugMessage.informationLog(DEV, "pause", downloadUrl);
			pause = true;
		}

		/**
		 * Lets a paused download go on, or starts one that has not started yet.
		 */
		public void restart() {
			DebugMessage.informationLog(DEV, "restart", downloadUrl);
			synchronized (pauseLock) {
				pause = false;
				pauseLock.notifyAll();
			}
			startOnce();
		}

		/** bytes stored so far */
		public int getDownloadOffset() {
			return downloadOffset;
		}

		/** size of the whole file in bytes, 0 while it is not known */
		public int getTotalSize() {
			return totalSize;
		}

		/** true once every byte of the file is on storage (the book is being put in place or is ready) */
		public boolean isDownloaded() {
			return downloaded;
		}

		/** true when the download goes on from the bytes already stored after a pause or break */
		public boolean isEnableOffsetDownload() {
			return enableOffsetDownload;
		}

		/**
		 * true when the download can no longer be cancelled: the transfer is over and the book is
		 * being put in place, or the thread has ended.
		 */
		public boolean isFinish() {
			return finish;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}

		synchronized boolean hasStarted() {
			return started;
		}

		synchronized void startOnce() {
			if (started)
				return;
			started = true;
			start();
		}

		@Override
		public void run() {
			DownloadingBook entry = findOwnEntry();
			if (entry == null) {
				DebugMessage.errorLog(DEV, "run", "not in the download queue: " + downloadUrl);
				finish = true;
				return;
			}

			String bookFileName = safeBookFileName(entry);
			String bookPath = bookFolderPath(entry.getCategoryFolderName(), bookFileName);
			File archive = archiveFile(bookFileName, extension);
			boolean bookFolderExisted = new File(bookPath).exists();
			File tempMarker = new File(bookPath + File.separator + Config.ResourceDirectoryPath + File.separator + "TEMP");
			boolean success = false;
			boolean cancelled = false;

			DebugMessage.informationLog(DEV, "run", "download " + downloadUrl + " to " + bookPath);
			showProgressWindow(bookFileName);
			try {
				if (Config.isCreateTempDirectoryOnDownloading) {
					// the unfinished book shows in the bookcase through this marker
					tempMarker.mkdirs();
				}

				if (!transfer(archive)) {
					cancelled = true;
				} else {
					downloaded = true;
					finish = true;
					updateProgress(bookPath, 100, true);
					install(archive, bookPath);
					if (Config.isCreateTempDirectoryOnDownloading)
						FileOperation.delFolder(tempMarker.getAbsolutePath());
					afterInstall(entry, bookPath);
					success = true;
				}
			} catch (Exception e) {
				DebugMessage.errorLog(DEV, "run", "download of " + downloadUrl + " failed: " + e.toString());
			} finally {
				finish = true;
				if (!success) {
					if (!bookFolderExisted)
						FileOperation.delFolder(bookPath);
					else if (Config.isCreateTempDirectoryOnDownloading)
						FileOperation.delFolder(tempMarker.getAbsolutePath());
					if (cancelled)
						archive.delete();
				}
				finished(entry, bookFileName, success, cancelled);
			}
		}

		private DownloadingBook findOwnEntry() {
			synchronized (queueLock()) {
				for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
					if (book.getDownloadThread() == this)
						return book;
				}
				for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
					if (book.getDownloadThread() == null && book.getUrlPath().equalsIgnoreCase(downloadUrl)) {
						book.setDownloadThread(this);
						return book;
					}
				}
			}
			return null;
		}

		/** false once the bookcase has taken the entry out of the queue (cancel) */
		private boolean isQueued() {
			synchronized (queueLock()) {
				for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
					if (book.getDownloadThread() == this)
						return true;
				}
			}
			return false;
		}

		private void removeOwnEntry(DownloadingBook entry) {
			synchronized (queueLock()) {
				DownloadQueue.downloadURLQueue.remove(entry);
			}
		}

		/**
		 * Brings the whole file to the archive. false when the download was cancelled.
		 */
		private boolean transfer(File archive) throws IOException {
			File folder = archive.getParentFile();
			if (folder != null && !folder.exists())
				folder.mkdirs();

			if (enableOffsetDownload && archive.exists() && downloadOffset > 0) {
				// a download restored from the saved queue goes on; the bytes on storage are
				// what counts
				downloadOffset = (int) archive.length();
			} else {
				// a new download does not reuse an archive left from an earlier one, which may
				// be another version of the book
				archive.delete();
				downloadOffset = 0;
			}

			int failures = 0;
			while (true) {
				if (!isQueued())
					return false;
				if (pause) {
					waitWhilePaused();
					continue;
				}
				try {
					int result = transferOnce(archive);
					if (result == TRANSFER_DONE)
						return true;
					if (result == TRANSFER_CANCELLED)
						return false;
					// TRANSFER_PAUSED: wait at the top of the loop
				} catch (IOException e) {
					failures++;
					DebugMessage.errorLog(DEV, "transfer", "attempt " + failures + ": " + e.toString());
					if (!enableOffsetDownload || failures > RETRY_TIMES)
						throw e;
					sleepQuietly(2000);
				}
			}
		}

		private int transferOnce(File archive) throws IOException {
			InputStream in = null;
			HttpURLConnection connection = null;
			RandomAccessFile out = null;
			try {
				long offset = enableOffsetDownload ? downloadOffset : 0;
				if (isWebAddress(downloadUrl)) {
					connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setInstanceFollowRedirects(true);
					if (GlobalSetting.loginToken != null && !GlobalSetting.loginToken.equals("")
							&& Config.HOST_URL != null && downloadUrl.startsWith(Config.HOST_URL))
						connection.setRequestProperty("Authorization", GlobalSetting.loginToken);
					if (offset > 0)
						connection.setRequestProperty("Range", "bytes=" + offset + "-");
					int code = connection.getResponseCode();
					if (code == 416 && offset > 0) {
						// nothing after the stored bytes: the file is complete
						totalSize = (int) offset;
						return TRANSFER_DONE;
					}
					if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
						long whole = wholeLengthOf(connection.getHeaderField("Content-Range"));
						long length = connection.getContentLength();
						totalSize = (int) (whole > 0 ? whole : (length >= 0 ? offset + length : 0));
					} else if (code == HttpURLConnection.HTTP_OK) {
						// the server sends the whole file
						offset = 0;
						long length = connection.getContentLength();
						totalSize = (int) (length >= 0 ? length : 0);
					} else {
						throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
					}
					in = connection.getInputStream();
				} else if (downloadUrl.startsWith("content://")) {
					Uri uri = Uri.parse(downloadUrl);
					long length = contentLength(uri);
					in = context.getContentResolver().openInputStream(uri);
					if (in == null)
						throw new IOException("cannot read " + downloadUrl);
					offset = skipFully(in, offset);
					totalSize = (int) (length > 0 ? length : 0);
				} else {
					File source = new File(localPath(downloadUrl));
					if (!source.isFile())
						throw new IOException("no file " + source.getAbsolutePath());
					totalSize = (int) source.length();
					in = new FileInputStream(source);
					offset = skipFully(in, offset);
				}

				downloadOffset = (int) offset;
				out = new RandomAccessFile(archive, "rw");
				out.setLength(offset);
				out.seek(offset);

				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					downloadOffset += read;
					if (totalSize > 0)
						updateProgress(null, (int) ((long) downloadOffset * 100 / totalSize), false);
					if (!isQueued())
						return TRANSFER_CANCELLED;
					if (pause)
						return TRANSFER_PAUSED;
				}
				if (totalSize > 0 && downloadOffset < totalSize)
					throw new IOException("connection closed at " + downloadOffset + " of " + totalSize + " bytes");
				if (totalSize <= 0)
					totalSize = downloadOffset;
				return TRANSFER_DONE;
			} finally {
				closeQuietly(in, out);
				if (connection != null)
					connection.disconnect();
			}
		}

		private void waitWhilePaused() {
			updateProgress(null, lastProgress, true);
			synchronized (pauseLock) {
				while (pause && isQueued()) {
					try {
						pauseLock.wait(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/**
		 * Puts the downloaded file into the book folder.
		 */
		private void install(File archive, String bookPath) throws IOException {
			File bookFolder = new File(bookPath);
			if (!bookFolder.exists())
				bookFolder.mkdirs();
			String folderName = bookFolder.getName();
			if (kind == KIND_EPUB) {
				moveFile(archive, new File(bookFolder, folderName + ".epub"));
			} else if (kind == KIND_PDF) {
				moveFile(archive, new File(bookFolder, folderName + ".pdf"));
			} else {
				unzip(archive, bookFolder);
			}
		}

		/**
		 * After the book is in place: the book's net id for the bookcase database and its cover
		 * when the book has none.
		 */
		private void afterInstall(DownloadingBook entry, String bookPath) {
			String folderName = new File(bookPath).getName();
			String bookID = entry.getBookID();
			if (bookID != null && !bookID.equals("")) {
				if (GlobalSetting.dataID2FileID == null)
					GlobalSetting.dataID2FileID = new HashMap<String, String>();
				GlobalSetting.dataID2FileID.put(folderName, bookID);
			}
			String coverUrl = entry.getCoverImageUrlPath();
			File cover = new File(bookPath + File.separator + Config.ResourceDirectoryPath + File.separator + "TitlePage.dat");
			if (coverUrl != null && !coverUrl.equals("") && !cover.exists()) {
				if (!fetchToFile(coverUrl, cover))
					DebugMessage.errorLog(DEV, "afterInstall", "no cover from " + coverUrl);
			}
		}

		private void showProgressWindow(final String bookName) {
			if (!showProgress || !(context instanceof Activity))
				return;
			uiHandler.post(new Runnable() {
				public void run() {
					Activity activity = (Activity) context;
					if (activity.isFinishing() || activity.isDestroyed() || finish)
						return;
					try {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setTitle(bookName);
						progressDialog.setMessage(Utility.getString("downloading", "下載中，請稍候！"));
						progressDialog.setMax(100);
						// closing the window lets the download go on in the background
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					} catch (Exception e) {
						DebugMessage.errorLog(DEV, "showProgressWindow", "Exception: " + e.toString());
						progressDialog = null;
					}
				}
			});
		}

		/**
		 * Shows the progress in the progress window and on the book in the bookcase, at most every
		 * PROGRESS_INTERVAL unless forced.
		 */
		private void updateProgress(String bookPath, final int percent, boolean force) {
			long now = System.currentTimeMillis();
			if (!force && (percent == lastProgress || now - lastProgressTime < PROGRESS_INTERVAL))
				return;
			lastProgressTime = now;
			lastProgress = percent;
			final String path = (bookPath != null) ? bookPath : currentBookPath();
			uiHandler.post(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						Activity activity = (Activity) context;
						if (activity.isFinishing() || activity.isDestroyed()) {
							dismissProgressWindow();
						} else if (percent >= 0) {
							progressDialog.setProgress(percent);
						}
					}
					FliperBookCase.ImgObjPackage pack = (path == null) ? null : FliperBookCase.ImgObjDic.get(path);
					if (pack != null && percent >= 0) {
						if (pack.progressBar != null)
							pack.progressBar.setProgress(percent);
						if (pack.progressBar_detail != null)
							pack.progressBar_detail.setProgress(percent);
					}
				}
			});
		}

		private String currentBookPath() {
			synchronized (queueLock()) {
				for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
					if (book.getDownloadThread() == this)
						return bookFolderPath(book.getCategoryFolderName(), safeBookFileName(book));
				}
			}
			return null;
		}

		private void dismissProgressWindow() {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					DebugMessage.errorLog(DEV, "dismissProgressWindow", "Exception: " + e.toString());
				}
				progressDialog = null;
			}
		}

		/**
		 * Takes the entry out of the queue, tells the user, refreshes the bookcase and goes on
		 * with the queue. This runs on the UI thread, where the bookcase reads the queue.
		 */
		private void finished(final DownloadingBook entry, final String bookName, final boolean success, final boolean cancelled) {
			DebugMessage.informationLog(DEV, "finished", downloadUrl + " success = " + success + " cancelled = " + cancelled);
			uiHandler.post(new Runnable() {
				public void run() {
					removeOwnEntry(entry);
					dismissProgressWindow();
					if (success)
						new ToastMsg(context, bookName + " " + Utility.getString("downloadFinish", "下載完成"));
					else if (!cancelled)
						new ToastMsg(context, bookName + " " + Utility.getString("downloadFailed", "下載失敗"));

					refreshBookCase();

					if (success && threadReturnUrl != null && !threadReturnUrl.equals("")) {
						// back to the bookcase, which returns to the calling page when it is left
						if (context instanceof FliperBookCase)
							((Activity) context).finish();
						ImportingBookOperation.backToBookCase(context, threadReturnUrl, true);
					}
					startNextDownload();
				}
			});
		}
	}

	// ------------------------------------------------------------------------------------------
	// files and paths

	/**
	 * The folder of a book, as the bookcase computes it for a queued book.
	 */
	private static String bookFolderPath(String categoryFolderName, String bookFileName) {
		String path;
		if (Config.isMeetingHub) {
			path = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator
					+ categoryFolderName + File.separator + bookFileName;
		} else {
			String rootPath = Config.RootDirectoryPath;
			String parentPath = rootPath.substring(0, rootPath.lastIndexOf(File.separator) + 1);
			path = Config.SDCardRoot + File.separator + parentPath + categoryFolderName + File.separator + bookFileName;
		}
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
			// a "%" that starts no escape stays as it is
		}
		return path;
	}

	/**
	 * The book file name of the queue entry; an address the entry cannot name (no extension
	 * after the last "/") is named here from its last path segment.
	 */
	private static String safeBookFileName(DownloadingBook book) {
		String name = book.getBookFileName();
		if (name == null || name.equals("") || name.contains("/") || name.contains("?"))
			name = baseName(book.getUrlPath());
		if (name.equals(""))
			name = "book" + System.currentTimeMillis();
		// bookFolderPath decodes the name once more; one that then leaves its category is kept literal
		String decoded = localPath(name);
		if (decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0 || decoded.equals(".") || decoded.equals(".."))
			name = name.replace('%', '_').replace('.', '_');
		return name;
	}

	/** File name of an address without folder, query and extension, decoded. */
	private static String baseName(String address) {
		String path = address;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String name = path.substring(path.lastIndexOf('/') + 1);
		String raw = name;
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			name = raw;
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		if (name.equals(".") || name.equals(".."))
			name = name.replace('.', '_');
		return name;
	}

	private static File archiveFile(String bookFileName, String extension) {
		String folder = Config.ZipRootDirectoryPath;
		if (folder == null || folder.equals(""))
			folder = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Download";
		String ext = (extension == null || extension.equals("")) ? "zip" : extension;
		return new File(folder, bookFileName + "." + ext);
	}

	/**
	 * Folder of the book with the given folder name in any category, or null.
	 */
	private static String findBookFolderByName(String bookName) {
		File root = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath);
		File[] categories = root.listFiles();
		if (categories == null)
			return null;
		for (File category : categories) {
			if (!Utility.isBookFolder(category))
				continue;
			File book = new File(category, bookName);
			if (book.isDirectory())
				return book.getAbsolutePath();
		}
		return null;
	}

	private static String normalizeExtension(String extension) {
		return (extension == null) ? "" : extension.toLowerCase(Locale.US).trim();
	}

	private static boolean isEPubExtension(String extension) {
		return Config.otherEBookExtension != null && Config.otherEBookExtension.contains(extension);
	}

	private static int kindOf(String url) {
		String ext = normalizeExtension(ImportingBookOperation.getExtension(url));
		if (ext.equals("pdf"))
			return KIND_PDF;
		return isEPubExtension(ext) ? KIND_EPUB : KIND_BOOK;
	}

	private static boolean isWebAddress(String address) {
		String lower = address.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static String localPath(String address) {
		String path = address.startsWith("file://") ? address.substring("file://".length()) : address;
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		return path;
	}

	/** whole length from "bytes first-last/whole", or -1 */
	private static long wholeLengthOf(String contentRange) {
		if (contentRange == null || contentRange.indexOf('/') < 0)
			return -1;
		try {
			return Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private long contentLength(Uri uri) {
		ParcelFileDescriptor descriptor = null;
		try {
			descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			return descriptor == null ? -1 : descriptor.getStatSize();
		} catch (Exception e) {
			return -1;
		} finally {
			closeQuietly(descriptor);
		}
	}

	/** Closes each stream that was opened, in order; a failing close is passed over. */
	private static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Skips offset bytes of the stream; returns how many were skipped. */
	private static long skipFully(InputStream in, long offset) throws IOException {
		long skipped = 0;
		byte[] buffer = null;
		while (skipped < offset) {
			long step = in.skip(offset - skipped);
			if (step <= 0) {
				if (buffer == null)
					buffer = new byte[BUFFER_SIZE];
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, offset - skipped));
				if (read < 0)
					break;
				step = read;
			}
			skipped += step;
		}
		return skipped;
	}

	private static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private static void moveFile(File from, File to) throws IOException {
		if (to.exists())
			to.delete();
		if (from.renameTo(to))
			return;
		if (!FileOperation.copyFile(from.getAbsolutePath(), to.getAbsolutePath()))
			throw new IOException("cannot move " + from + " to " + to);
		from.delete();
	}

	/**
	 * Unpacks a book archive into the book folder. When every entry lies in one folder (the
	 * archive was made from the book folder itself) that folder is left out. Entries that would
	 * land outside the book folder ("../") are skipped.
	 */
	private static void unzip(File archive, File bookFolder) throws IOException {
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(archive, Charset.forName("UTF-8"));
		} catch (ZipException e) {
			throw new IOException("no zip archive: " + archive.getName() + " " + e.toString());
		}
		try {
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			try {
				Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
				while (enumeration.hasMoreElements())
					entries.add(enumeration.nextElement());
			} catch (IllegalArgumentException e) {
				// names that are no UTF-8: the archive was made with the Traditional Chinese code page
				zipFile.close();
				zipFile = new ZipFile(archive, Charset.forName("Big5"));
				entries.clear();
				Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
				while (enumeration.hasMoreElements())
					entries.add(enumeration.nextElement());
			}

			String commonFolder = commonTopFolder(entries);
			String bookCanonical = bookFolder.getCanonicalPath() + File.separator;
			int written = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			for (ZipEntry entry : entries) {
				String name = entry.getName().replace('\\', '/');
				if (name.startsWith("__MACOSX/"))
					continue;
				if (commonFolder != null)
					name = name.substring(commonFolder.length());
				if (name.equals(""))
					continue;
				File target = new File(bookFolder, name);
				if (!target.getCanonicalPath().startsWith(bookCanonical)) {
					DebugMessage.errorLog("DownLoader", "unzip", "entry outside the book folder skipped: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = in.read(buffer)) != -1)
						out.write(buffer, 0, read);
				} finally {
					in.close();
					out.close();
				}
				written++;
			}
			if (written == 0)
				throw new IOException("empty archive: " + archive.getName());
		} finally {
			zipFile.close();
		}
	}

	/** "folder/" when every entry (apart from __MACOSX) lies in that one folder, else null. */
	private static String commonTopFolder(List<ZipEntry> entries) {
		String folder = null;
		for (ZipEntry entry : entries) {
			String name = entry.getName().replace('\\', '/');
			if (name.startsWith("__MACOSX/"))
				continue;
			int slash = name.indexOf('/');
			if (slash <= 0)
				return null;
			String top = name.substring(0, slash + 1);
			if (folder == null)
				folder = top;
			else if (!folder.equals(top))
				return null;
		}
		return folder;
	}

	/**
	 * Saves a small file (note, cover) from a web address, local path or content address. The
	 * file is written beside the target first, so a broken download leaves the target as it was.
	 */
	private boolean fetchToFile(String source, File target) {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		File part = new File(target.getAbsolutePath() + ".part");
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		try {
			if (isWebAddress(source)) {
				connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				if (GlobalSetting.loginToken != null && !GlobalSetting.loginToken.equals("")
						&& Config.HOST_URL != null && source.startsWith(Config.HOST_URL))
					connection.setRequestProperty("Authorization", GlobalSetting.loginToken);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code);
				in = connection.getInputStream();
			} else if (source.startsWith("content://")) {
				in = context.getContentResolver().openInputStream(Uri.parse(source));
				if (in == null)
					throw new IOException("cannot read " + source);
			} else {
				in = new FileInputStream(localPath(source));
			}
			out = new FileOutputStream(part);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			out = null;
			if (target.exists())
				target.delete();
			if (!part.renameTo(target))
				throw new IOException("cannot write " + target);
			return true;
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "fetchToFile", source + ": " + e.toString());
			part.delete();
			return false;
		} finally {
			closeQuietly(in, out);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static boolean startSaving(String source) {
		synchronized (savingFileUrls) {
			return savingFileUrls.add(source);
		}
	}

	private static void endSaving(String source) {
		synchronized (savingFileUrls) {
			savingFileUrls.remove(source);
		}
	}

	private void refreshBookCase() {
		FliperBookCase bookcase = FliperBookCase.fliperBookCase;
		if (bookcase == null || bookcase.isFinishing() || bookcase.isDestroyed())
			return;
		if (FliperBookCase.bookList == null || bookcase.bookcaseDetailLayout == null) {
			// the bookcase is still loading its books (its list view comes with the shelves):
			// the shelves are refreshed once they stand
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					refreshBookCase();
				}
			}, 200);
			return;
		}
		bookcase.reFreshAllBook();
	}
}
