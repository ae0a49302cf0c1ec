package jalsanor.hamastars.ebook.Thread;

import android.content.Context;
import android.util.Log;

import jalsanor.hamastars.ebook.BookReadCount.CountController;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 閱讀次數統計 (second version): records one reading of the book that is being closed, with its
 * reading time, in the read-count log of BookReadCount.CountController
 * (bookReadCount.xml: Book ID / ReadCount / ReadTime), and sends the log to the read-count web
 * service (Config.bookReadCountURL) when the user is logged in. A log that could not be sent stays
 * on the device; the bookcase and the login send it later (CountController).
 *
 * The reader only constructs it when the book closes (Controller.release), so the constructor
 * starts the work itself, on its own thread. The book is named as in the first version
 * (BookReadCountThread): the book folder's name with ".apa" on tablets, ".aph" on phones.
 */
public class BookReadCountThreadV2 {
	private static final String DEV = "BookReadCountThreadV2";

	private Context context;
	private String bookID;
	private long startBookTime;

	private Thread clientServer = new Thread() {
		public void run() {
			// Whole seconds since the book was opened. For example, opening at 1,000,000 ms and
			// closing at 1,095,500 ms gives 95. A clock set back while reading could make this
			// negative, so it is clamped to 0.
			int usedTime = (int) ((System.currentTimeMillis() - startBookTime) / 1000);
			if (usedTime < 0)
				usedTime = 0;
			CountController countController = new CountController(context);
			// One closing counts as one reading ("1"), with its time. The entry is saved before
			// any upload, so it stays on the device if the send below fails or is skipped.
			countController.saveBookToXML(bookID, "1", String.valueOf(usedTime));
			Log.d(DEV, "book=" + bookID + " readTime=" + usedTime);
			if (GlobalSetting.isLogIn)
				countController.clientServerWithoutResetLogin.run();
		}
	};

	public BookReadCountThreadV2(Context context, long startBookTime) {
		this.context = context;
		this.startBookTime = startBookTime;
		String target = Config.getTargetDirectoryPath();
		// The last segment of the book folder path. With no open book the name is empty, and the
		// id is just ".apa" or ".aph".
		String fileName = (target == null) ? "" : target.substring(target.lastIndexOf("/") + 1);
		if (Config.platForm == GlobalSetting.PlatForm.Tablet)
			bookID = fileName + ".apa";
		else
			bookID = fileName + ".aph";
		// The constructor returns at once; the save and the send run on this thread, not on the
		// caller's.
		clientServer.start();
	}
}
