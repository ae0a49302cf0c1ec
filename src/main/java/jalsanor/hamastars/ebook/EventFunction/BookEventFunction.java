package jalsanor.hamastars.ebook.EventFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書本事件
 *
 * Actions on a whole book of the bookcase: deleting its folder (deleteBook) and its downloaded
 * archive (deleteAPA), and the menu a long press on a book opens (open, delete, and in the book
 * editor's bookcase the book's information). The bookcase
 * creates one instance when it starts; the menu then works for that bookcase.
 */
public class BookEventFunction {
	private static final String DEV = "BookEventFunction";

	/** the bookcase activity */
	private static Context bookcaseContext = null;

	public BookEventFunction(Context context) {
		bookcaseContext = context;
	}

	/**
	 * Deletes the book folder with everything in it (pages, notes, settings) and takes the book
	 * out of the bookcase list and the cover cache. The database row stays (the caller decides
	 * about it). May run on any thread. Returns true when the folder is gone.
	 */
	public static boolean deleteBook(String filePath) {
		DebugMessage.informationLog(DEV, "deleteBook", "filePath = " + filePath);
		// A null or empty path leaves everything as it is and counts as not deleted.
		if (filePath == null || filePath.equals(""))
			return false;
		File bookFolder = new File(filePath);
		if (bookFolder.exists())
			FileOperation.delFolder(bookFolder.getAbsolutePath());
		// Success is whether the folder is gone afterwards, so a folder that was already missing
		// also counts as deleted.
		boolean deleted = !bookFolder.exists();

		// The list and caches change only when the folder is gone, so a failed delete leaves the
		// book on the shelf.
		if (deleted) {
			if (FliperBookCase.bookList != null) {
				FliperBookCase.bookList.RemoveBookByFilePath(filePath);
				if (Config.isWriteBackBookListXML)
					FliperBookCase.bookList.WriteBackXmlFile();
			}
			// Both caches are keyed by the same path string the caller passed.
			FliperBookCase.ImgObjDic.remove(filePath);
			if (FliperBookCase.bookCache != null && FliperBookCase.bookCache.fastMap != null)
				FliperBookCase.bookCache.fastMap.remove(filePath);
		} else {
			DebugMessage.errorLog(DEV, "deleteBook", "the book folder could not be deleted: " + filePath);
		}
		return deleted;
	}

	/**
	 * Deletes the downloaded archives of the book (&lt;book folder name&gt;.&lt;extension&gt; in
	 * Config.ZipRootDirectoryPath, for example the .apa or .aph it was unpacked from), so that a
	 * new download of the book starts afresh.
	 */
	public static void deleteAPA(String filePath) {
		DebugMessage.informationLog(DEV, "deleteAPA", "filePath = " + filePath);
		if (filePath == null || filePath.equals("") || Config.ZipRootDirectoryPath == null || Config.ZipRootDirectoryPath.equals(""))
			return;
		String bookName = new File(filePath).getName();
		File[] archives = new File(Config.ZipRootDirectoryPath).listFiles();
		if (archives == null)
			return;
		for (File archive : archives) {
			String name = archive.getName();
			// The name is cut at its last dot: "book1.apa" gives "book1", "book1.v2.apa" gives
			// "book1.v2". A name starting with its only dot stays whole.
			String baseName = (name.lastIndexOf('.') > 0) ? name.substring(0, name.lastIndexOf('.')) : name;
			// Every file with that base name goes, whatever its extension.
			if (archive.isFile() && baseName.equals(bookName)) {
				if (!archive.delete())
					DebugMessage.errorLog(DEV, "deleteAPA", "cannot delete " + archive.getAbsolutePath());
			}
		}
	}

	/**
	 * The menu of a book that is pressed long: open it or delete it. A book that is still
	 * downloading has no menu.
	 */
	public static void showBookMenu(final Context context, final BookXmlData book) {
		// A book that is downloading or whose folder is missing gets no menu.
		if (book == null || book.FilePath == null || book.FilePath.equals("") || book.isDownloading
				|| !new File(book.FilePath).isDirectory())
			return;
		final String bookName = (book.BookName != null && !book.BookName.equals("")) ? book.BookName
				: new File(book.FilePath).getName();
		// the book editor's bookcase also edits the information of a book (FliperBookCase.StartBookEdit)
		final boolean isEditorBookCase = Config.PackageName.equals("hamastars.ezbook") || FliperBookCase.IsGoEzB_BookCase;
		// The order here must follow the indices checked in the click handler: 0 open, 1 delete, 2
		// edit.
		String[] items = isEditorBookCase
				? new String[] { Utility.getString("openBook", "開啟"), Utility.getString("deleteBook", "刪除"),
						Utility.getString("editBookInformation", "編輯書本資料") }
				: new String[] { Utility.getString("openBook", "開啟"), Utility.getString("deleteBook", "刪除") };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(bookName);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					OpenBookOperation.getSelf().startBook(context, book);
				else if (which == 1)
					confirmDelete(context, book, bookName);
				else if (FliperBookCase.fliperBookCase != null && FliperBookCase.bookList != null) {
					// The position counts from 1, so the index is raised by one.
					Config.CurrentBookPosition = FliperBookCase.bookList.findIndexByFilePath(book.FilePath) + 1;
					FliperBookCase.fliperBookCase.StartBookEdit();
				}
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
		builder.show();
	}

	private static void confirmDelete(final Context context, final BookXmlData book, String bookName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(bookName);
		builder.setMessage(Utility.getString("deleteBookMsg", "確定要刪除這本書嗎？書中的筆記也會一併刪除。"));
		builder.setPositiveButton(Utility.getString("yesMsg", "是"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteFromBookCase(context, book.FilePath);
			}
		});
		builder.setNegativeButton(Utility.getString("noMsg", "否"), null);
		builder.show();
	}

	/**
	 * Deletes the book with its archive and its database rows, then refreshes the bookcase.
	 */
	private static void deleteFromBookCase(final Context context, final String filePath) {
		// The handler is bound to the main looper, so the toast and refresh below run on the UI
		// thread while the deleting runs on the worker.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final boolean deleted = deleteBook(filePath);
				if (deleted) {
					deleteAPA(filePath);
					// Database rows go only after the folder is deleted; a failed delete keeps
					// them.
					if (GlobalSetting.dataOpenHelper != null) {
						ArrayList<SellingBookData> rows = SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper);
						if (rows != null) {
							for (SellingBookData row : rows) {
								// Rows match only on the exact same path string.
								if (filePath.equals(row.getFilePath()))
									SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, row.getBookID());
							}
						}
					}
				}
				uiHandler.post(new Runnable() {
					public void run() {
						if (deleted) {
							new ToastMsg(context, Utility.getString("deleteSuccessMsg", "刪除成功"));
							// The bookcase from the constructor comes first, so the refresh
							// reaches it even when the dialog ran on another context; a finishing
							// bookcase is skipped.
							Context target = (bookcaseContext instanceof FliperBookCase) ? bookcaseContext : context;
							if (target instanceof FliperBookCase && !((Activity) target).isFinishing())
								((FliperBookCase) target).reFreshAllBook();
						} else {
							new ToastMsg(context, Utility.getString("deleteFailMsg", "刪除失敗"));
						}
					}
				});
			}
		}).start();
	}
}
