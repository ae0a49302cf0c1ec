package jalsanor.hamastars.ebook.MeetingHub.Web;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;

/**
 * Downloads the new versions of meeting files whose local copy is out of date (the list the
 * bookcase builds from the room's file list, see FileUpdateConfirmView). Each book is replaced in
 * turn: its folder and archive are deleted, its archive is queued and downloaded again by
 * Web.DownLoader into the same category folder, and once the download has finished the book's
 * row in the database gets the server's version, so the next check finds it up to date.
 * batchDownload blocks until all books are done and must run on a worker thread.
 */
public class MeetingHubDownloader {
	String DEV = "MeetingHubDownloader";

	/** how often the download queue is looked at while a book downloads */
	private final int pollMillis = 500;
	/** how long a queued book may wait for its download thread to start */
	private final long startTimeoutMillis = 60000;

	private Context context;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private List<SellingBookData> needUpdatedBookList = null;
	private ArrayList<HashMap<String, Object>> webBookList = null;
	private HashMap<String, Object> roomInfo = null;

	public MeetingHubDownloader(Context context) {
		this.context = context;
	}

	/** Local books whose version differs from the room's file list. */
	public void setNeedUpdatedBookList(List<SellingBookData> needUpdatedBookList) {
		this.needUpdatedBookList = needUpdatedBookList;
	}

	/** The room's file list (maps with eBookUrl and Version). */
	public void setWebBookList(ArrayList<HashMap<String, Object>> webBookList) {
		this.webBookList = webBookList;
	}

	/** The room the file list belongs to (RoomID, RoomName, ...). */
	public void setRoomInfo(HashMap<String, Object> roomInfo) {
		this.roomInfo = roomInfo;
	}

	/**
	 * Re-downloads every out-of-date book, one after the other. Books without a matching file in
	 * the list are left as they are. Nothing is done when the list belongs to another room than
	 * the one the user is in, because the downloads go into the current room's folders.
	 */
	public void batchDownload() {
		if (needUpdatedBookList == null || webBookList == null) {
			Log.e(DEV, "batchDownload without book lists");
			return;
		}
		// The room check runs only when both IDs are known. A list without RoomID, or no current
		// room, is let through.
		if (roomInfo != null && roomInfo.containsKey("RoomID") && GlobalSetting.meetingRoomID != null
				&& !GlobalSetting.meetingRoomID.equals(roomInfo.get("RoomID").toString())) {
			Log.e(DEV, "file list of room " + roomInfo.get("RoomID") + " is not for the current room " + GlobalSetting.meetingRoomID);
			return;
		}

		// The loop works on a copy, so changes to the caller's list during the long downloads do
		// not disturb it.
		ArrayList<SellingBookData> books = new ArrayList<SellingBookData>(needUpdatedBookList);
		for (SellingBookData book : books) {
			HashMap<String, Object> webFile = findWebFile(book.getFilePath());
			if (webFile == null) {
				Log.d(DEV, "no file in the room for " + book.getFilePath());
				continue;
			}
			// eBookUrl is present here because findWebFile skips entries without it.
			String url = getDownloadUrl(webFile.get("eBookUrl").toString());
			// A file without a Version stores an empty version.
			String version = webFile.containsKey("Version") ? webFile.get("Version").toString() : "";
			if (downloadBook(book.getFilePath(), url)) {
				updateVersion(book.getFilePath(), version);
				Log.d(DEV, book.getFilePath() + " updated to version " + version);
			} else {
				Log.e(DEV, book.getFilePath() + " was not downloaded again");
			}
		}
	}

	/**
	 * The entry of the room's file list for a local book: the archive name, from the last "/" to
	 * the last ".", equals the name of the book folder, e.g. ".../files/agenda.apa" for
	 * ".../Books/agenda".
	 */
	private HashMap<String, Object> findWebFile(String filePath) {
		// E.g. ".../Books/agenda" gives "agenda".
		String localName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
		for (HashMap<String, Object> webFile : webBookList) {
			Object url = webFile.get("eBookUrl");
			if (url == null)
				continue;
			String urlName = url.toString().substring(url.toString().lastIndexOf('/') + 1);
			// "> 0" keeps a name that only starts with a dot whole. "agenda.v2.apa" gives
			// "agenda.v2".
			if (urlName.lastIndexOf('.') > 0)
				urlName = urlName.substring(0, urlName.lastIndexOf('.'));
			if (urlName.equals(localName))
				return webFile;
		}
		return null;
	}

	private String getDownloadUrl(String eBookUrl) {
		String url = eBookUrl.trim();
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		// E.g. "/files/a.apa" becomes HOST_URL + "files/a.apa"; the leading slash is dropped
		// before HOST_URL is put in front.
		if (url.startsWith("/"))
			url = url.substring(1);
		return Config.HOST_URL + url;
	}

	/**
	 * Replaces one book: deletes it, queues its archive under the book's category folder, starts
	 * the download on the UI thread and waits until the queue no longer holds it. True when the
	 * book folder is back and complete.
	 */
	private boolean downloadBook(String filePath, final String url) {
		// only one book downloads at a time
		while (DownloadQueue.isHaveBookDownloading()) {
			// An interruption here returns before anything is deleted.
			if (!sleep())
				return false;
		}

		// From here on, a failure leaves the book missing until it is downloaded again.
		BookEventFunction.deleteBook(filePath);
		BookEventFunction.deleteAPA(filePath);

		// The category is the name of the book's parent folder, so the archive goes back into the
		// same folder.
		String categoryFolderName = new File(filePath).getParentFile().getName();
		synchronized (DownloadQueue.downloadURLQueue) {
			// A URL that is already queued is not added a second time.
			if (findQueued(url) == null)
				DownloadQueue.downloadURLQueue.add(new DownloadingBook(url, categoryFolderName, ""));
		}

		final String extension = ImportingBookOperation.getExtension(url);
		// DownLoader is created and started on the UI thread.
		uiHandler.post(new Runnable() {
			public void run() {
				DownLoader loader = new DownLoader(context, url);
				loader.downloadToSDCard(true, Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading, extension);
			}
		});

		// The start timeout applies only until a download thread is seen. After that the wait
		// lasts as long as the download stays in the queue.
		long queuedTime = System.currentTimeMillis();
		boolean started = false;
		while (true) {
			if (!sleep())
				return false;
			DownloadingBook entry = findQueued(url);
			if (entry == null)
				break;
			// a download that ends takes its entry out of the queue (on the UI thread)
			Thread thread = entry.getDownloadThread();
			if (thread != null) {
				started = true;
			} else if (!started && System.currentTimeMillis() - queuedTime > startTimeoutMillis) {
				Log.e(DEV, "download of " + url + " did not start");
				return false;
			}
		}

		File book = new File(filePath);
		// A TEMP folder left under the resources counts as an unfinished download.
		return book.isDirectory() && !new File(book, Config.ResourceDirectoryPath + File.separator + "TEMP").exists();
	}

	private DownloadingBook findQueued(String url) {
		synchronized (DownloadQueue.downloadURLQueue) {
			for (DownloadingBook downloadingBook : DownloadQueue.downloadURLQueue) {
				// URLs are compared ignoring case.
				if (downloadingBook.getUrlPath().equalsIgnoreCase(url))
					return downloadingBook;
			}
		}
		return null;
	}

	private boolean sleep() {
		try {
			Thread.sleep(pollMillis);
			return true;
		} catch (InterruptedException e) {
			Log.e(DEV, "batch download interrupted");
			return false;
		}
	}

	/** Writes the server's version into every row of the book. */
	private void updateVersion(String filePath, String version) {
		if (GlobalSetting.dataOpenHelper == null)
			return;
		SQLiteDatabase db = GlobalSetting.dataOpenHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("Version", version);
			// Every row with this FilePath is updated. When no row matches, this is only logged.
			int rows = db.update("Books", values, "FilePath = ?", new String[] { filePath });
			if (rows == 0)
				Log.e(DEV, "no book row for " + filePath);
		} catch (SQLException e) {
			Log.e(DEV, "updateVersion SQLException " + e.toString());
		}
	}
}
