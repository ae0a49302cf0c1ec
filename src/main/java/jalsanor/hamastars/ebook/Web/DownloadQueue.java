package jalsanor.hamastars.ebook.Web;

import java.util.ArrayList;

/**
 * The books waiting for or in download, in queue order. Each entry carries the URL, the category
 * folder it goes to and, once started, its DownLoader.MyDownloadThread. MainActivity starts every
 * run with an empty queue; callers that add or remove entries from several threads synchronise on
 * the list.
 */
public class DownloadQueue {

	public static ArrayList<DownloadingBook> downloadURLQueue = new ArrayList<DownloadingBook>();

	/**
	 * True while a queued book is actually downloading: its thread has been started, is still
	 * running and is not paused. Restored entries whose thread was never started, paused entries
	 * and finished threads do not count. Only one book downloads at a time, so the bookcase
	 * checks this before it resumes another one.
	 */
	public static boolean isHaveBookDownloading() {
		// Read the field once so the null check and the lock use the same list, even if the field
		// is reassigned meanwhile.
		ArrayList<DownloadingBook> queue = downloadURLQueue;
		if (queue == null)
			return false;
		// Other threads add and remove entries under this lock, so iterating without it could fail
		// mid-loop.
		synchronized (queue) {
			for (DownloadingBook book : queue) {
				Thread thread = book.getDownloadThread();
				// A null thread fails instanceof, so entries never started are skipped.
				if (thread instanceof DownLoader.MyDownloadThread) {
					DownLoader.MyDownloadThread downloadThread = (DownLoader.MyDownloadThread) thread;
					if (downloadThread.isAlive() && !downloadThread.isPause())
						return true;
				}
			}
		}
		return false;
	}
}
