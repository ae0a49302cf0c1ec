package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.PDFViewer.PDFViewerActivity;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DateOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 開啟書本
 *
 * Opens a book of the bookcase. The reader (jalsanor.hamastars.ebook.Main) is given the book
 * through Config.setTargetDirectoryPath(book folder) and Main.bookData (the book's row in the
 * Books table, also handed over as the int extra "bookID" when there is one). A book folder that
 * holds a PDF and no index.dat opens in PDFViewerActivity (extras "filePath" = the PDF,
 * "pdfID" = the folder name). A book folder that holds &lt;folder name&gt;.epub (the book the
 * bookcase flags as ePub) opens in the ePub reader, EPubReader, given the folder the same way.
 * In a question-bank build (Config.randomQuestion) a book opens at its home, RandomQuestionMain,
 * which starts the reader for a test or for the favourite questions.
 * <p>
 * A book is not opened while it downloads, when its expiry date has passed, or when the bookcase
 * shows books by account (Config.isOpenBookWithAccountEnabled) and the book's owners do not
 * include the logged-in account.
 */
public class OpenBookOperation {
	private static final String DEV = "OpenBookOperation";

	/**
	 * Created on the first getSelf() call. The instance holds no state of its own.
	 */
	private static OpenBookOperation self = null;

	public static OpenBookOperation getSelf() {
		if (self == null)
			self = new OpenBookOperation();
		return self;
	}

	/**
	 * Opens a book tapped in the bookcase.
	 */
	public void startBook(Context context, BookXmlData book) {
		// A book with no folder path is ignored without a toast.
		if (book == null || book.FilePath == null || book.FilePath.equals(""))
			return;
		if (book.isDownloading) {
			new ToastMsg(context, Utility.getString("fileDownloading", "檔案下載中"));
			return;
		}
		// The tapped book's own expiry date is checked here. The path overload checks the date
		// again from the bookcase list.
		if (isExpired(book.expiredDate)) {
			new ToastMsg(context, Utility.getString("bookExpired", "此書已過期"));
			return;
		}
		// The path overload repeats the download and expiry checks, because it is also called with
		// a bare path.
		startBook(context, book.FilePath);
	}

	/**
	 * Opens the book in the given folder.
	 */
	public void startBook(Context context, String filePath) {
		DebugMessage.informationLog(DEV, "startBook", "filePath = " + filePath);
		if (filePath == null || filePath.equals(""))
			return;
		File bookFolder = new File(filePath);

		// This runs before the folder test, so a queued book whose folder is not there yet reports
		// "downloading", not "not found".
		if (isDownloading(bookFolder)) {
			new ToastMsg(context, Utility.getString("fileDownloading", "檔案下載中"));
			return;
		}
		if (!bookFolder.isDirectory()) {
			DebugMessage.errorLog(DEV, "startBook", "no book folder " + filePath);
			new ToastMsg(context, Utility.getString("bookNotFound", "找不到此書"));
			return;
		}

		// the book's information in the bookcase list (the expiry date is kept there)
		if (FliperBookCase.bookList != null) {
			// The list is searched by the absolute path, so a relative filePath still finds the
			// listed book.
			int index = FliperBookCase.bookList.findIndexByFilePath(bookFolder.getAbsolutePath());
			BookXmlData listed = (index >= 0) ? FliperBookCase.bookList.getBook(index) : null;
			if (listed != null && isExpired(listed.expiredDate)) {
				new ToastMsg(context, Utility.getString("bookExpired", "此書已過期"));
				return;
			}
		}

		SellingBookData bookData = null;
		if (GlobalSetting.dataOpenHelper != null)
			bookData = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, filePath);

		// A book with no row in Books is never refused here, and Newtonkids builds skip the owner
		// check.
		if (Config.isOpenBookWithAccountEnabled && !Config.isNewtonkids && bookData != null && !isOwner(bookData)) {
			new ToastMsg(context, Utility.getString("notBookOwner", "此帳號無法開啟這本書"));
			return;
		}

		// The ePub test comes first, so a folder holding both an ePub and a PDF opens as ePub. The
		// ePub and PDF routes never set Main.bookData or the "bookID" extra.
		if (new File(bookFolder, bookFolder.getName() + ".epub").isFile()) {
			Config.setTargetDirectoryPath(bookFolder.getAbsolutePath());
			Intent intent = new Intent();
			intent.setClass(context, EPubReader.class);
			context.startActivity(intent);
			return;
		}

		File pdfFile = findPDF(bookFolder);
		if (pdfFile != null) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("filePath", pdfFile.getAbsolutePath());
			bundle.putString("pdfID", bookFolder.getName());
			intent.putExtras(bundle);
			intent.setClass(context, PDFViewerActivity.class);
			context.startActivity(intent);
			return;
		}

		// The target folder is set before the activity starts, so the reader finds it when it
		// opens.
		Config.setTargetDirectoryPath(bookFolder.getAbsolutePath());
		// Set even to null, so the previous book's row does not carry over.
		Main.bookData = bookData;

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (bookData != null)
			bundle.putInt("bookID", bookData.getBookID());
		intent.putExtras(bundle);
		// 題庫書 (Config.randomQuestion)：先到題庫首頁，測驗、測驗歷史與我的最愛從那裡進入
		intent.setClass(context, Config.randomQuestion ? RandomQuestionMain.class : Main.class);
		context.startActivity(intent);
	}

	/**
	 * true while the book is still being downloaded: its folder holds the unfinished-download
	 * marker Resource/TEMP, or the download queue holds the book and its folder is not there yet.
	 */
	private boolean isDownloading(File bookFolder) {
		// The TEMP marker wins even when the folder already exists.
		if (new File(bookFolder, Config.ResourceDirectoryPath + File.separator + "TEMP").exists())
			return true;
		// The queue is consulted only while the folder does not exist yet. Folder names are
		// matched against getBookFileName().
		if (bookFolder.exists() || DownloadQueue.downloadURLQueue == null)
			return false;
		// The queue is iterated under its own lock. Code that changes it under the same lock
		// cannot do so mid-loop.
		synchronized (DownloadQueue.downloadURLQueue) {
			for (DownloadingBook book : DownloadQueue.downloadURLQueue) {
				if (bookFolder.getName().equals(book.getBookFileName()))
					return true;
			}
		}
		return false;
	}

	/** An empty expiry date means the book does not expire. */
	private boolean isExpired(String expiredDate) {
		// A null or blank date never expires. Any other text is judged by DateOperation.
		return expiredDate != null && !expiredDate.trim().equals("") && DateOperation.isExpiredDate(expiredDate);
	}

	/**
	 * The owners are the accounts joined with ";"; an empty entry lets every account open the
	 * book. The list is read as the bookcase reads it, so a book the bookcase shows opens.
	 */
	private boolean isOwner(SellingBookData bookData) {
		String owners = bookData.getOwners();
		if (owners == null)
			return true;
		// split drops trailing empty entries. "a;b;" gives [a, b] and does not open for everyone.
		// ";a" and "" both yield an empty entry and do.
		String[] ownerList = owners.split(";");
		for (String owner : ownerList) {
			// The account must match exactly, including case.
			if (owner.equals("") || owner.equals(GlobalSetting.Account))
				return true;
		}
		return false;
	}

	/** The PDF of a book folder that has no book index, or null. */
	private File findPDF(File bookFolder) {
		// A folder with index.dat is a paged book; any PDF in it is ignored.
		if (new File(bookFolder, "index.dat").exists())
			return null;
		File named = new File(bookFolder, bookFolder.getName() + ".pdf");
		if (named.isFile())
			return named;
		// Without <folder>.pdf, the first file ending ".pdf" in any case is taken. listFiles()
		// order is not defined.
		File[] files = bookFolder.listFiles();
		// listFiles() returns null on an I/O error.
		if (files == null)
			return null;
		for (File file : files) {
			if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf"))
				return file;
		}
		return null;
	}
}
