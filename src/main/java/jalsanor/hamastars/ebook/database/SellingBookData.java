package jalsanor.hamastars.ebook.database;

import android.content.ContentValues;

/**
 * One book row for the Books table. The constructor takes the columns in table order; the flag
 * columns hold "Y" or "N".
 */
public class SellingBookData {

	/**
	 * The arguments are positional in table order. Swapping two String arguments still compiles
	 * and fills the wrong columns.
	 */
	public SellingBookData(int bookID, String bookNetID, int categoryID, String categoryType,
			String bookName, String cover, String modifyDate, int sort, String author,
			String outline, String intro, String filePath, String fileSize, String owners,
			String roomName, String attachName, boolean isBookMark, String isDownloaded,
			String isDeletedOnServer, String readPage, String expiredDate, String version) {

		BookID = bookID;
		BookNetID = bookNetID;
		CategoryID = categoryID;
		CategoryType = categoryType;
		BookName = bookName;
		Cover = cover;
		ModifyDate = modifyDate;
		Sort = sort;
		Author = author;
		Outline = outline;
		Intro = intro;
		FilePath = filePath;
		FileSize = fileSize;
		Owners = owners;
		RoomName = roomName;
		AttachName = attachName;
		IsBookMark = isBookMark;
		IsDownloaded = isDownloaded;
		IsDeletedOnServer = isDeletedOnServer;
		ReadPage = readPage;
		ExpiredDate = expiredDate;
		Version = version;
	}

	private int BookID;
	private String BookNetID;
	private int CategoryID;
	private String CategoryType;
	private String BookName;
	private String Cover;
	/**
	 * "yyyy/MM/dd HH:mm:ss", the time the book was written into the table.
	 */
	private String ModifyDate;
	private int Sort;
	private String Author;
	private String Outline;
	private String Intro;
	private String FilePath;
	private String FileSize;
	/**
	 * Accounts allowed to open the book, joined with ";".
	 */
	private String Owners;
	private String RoomName;
	private String AttachName;
	/**
	 * This is kept as a boolean, unlike the "Y"/"N" string flags beside it.
	 */
	private boolean IsBookMark;
	private String IsDownloaded;
	private String IsDeletedOnServer;
	/**
	 * Indexes of the pages read so far, joined with ",".
	 */
	private String ReadPage;
	private String ExpiredDate;
	private String Version;

	public int getBookID() {
		return BookID;
	}

	public String getBookNetID() {
		return BookNetID;
	}

	public String getCategoryType() {
		return CategoryType;
	}

	public String getModifyDate() {
		return ModifyDate;
	}

	public String getFilePath() {
		return FilePath;
	}

	public String getOwners() {
		return Owners;
	}

	public String getRoomName() {
		return RoomName;
	}

	/**
	 * Takes the "Y"/"N" text that is stored as is.
	 */
	public void setIsDownloaded(String isDownloaded) {
		IsDownloaded = isDownloaded;
	}

	/**
	 * Never null: the reader splits this list at every page turn.
	 */
	public String getReadPage() {
		// The field itself may stay null, and toContentValues() stores it as null.
		return ReadPage == null ? "" : ReadPage;
	}

	public void setReadPage(String readPage) {
		ReadPage = readPage;
	}

	public String getVersion() {
		return Version;
	}

	/**
	 * Keys match the Books columns; _ID is left to autoincrement. IsBookMark is stored as
	 * "Y"/"N" like the other flag columns.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("BookID", this.BookID);
		values.put("BookNetID", this.BookNetID);
		values.put("CategoryID", this.CategoryID);
		values.put("CategoryType", this.CategoryType);
		values.put("BookName", this.BookName);
		values.put("Cover", this.Cover);
		values.put("ModifyDate", this.ModifyDate);
		values.put("Sort", this.Sort);
		values.put("Author", this.Author);
		values.put("Outline", this.Outline);
		values.put("Intro", this.Intro);
		values.put("FilePath", this.FilePath);
		values.put("FileSize", this.FileSize);
		values.put("Owners", this.Owners);
		values.put("RoomName", this.RoomName);
		values.put("AttachName", this.AttachName);
		values.put("IsBookMark", this.IsBookMark ? "Y" : "N");
		// SQLite matches column names without regard to case, so this key fills IsDownloaded.
		values.put("isDownloaded", this.IsDownloaded);
		values.put("IsDeletedOnServer", this.IsDeletedOnServer);
		// The raw field is stored, not getReadPage(), so a null list stays null in the table.
		values.put("ReadPage", this.ReadPage);
		values.put("ExpiredDate", this.ExpiredDate);
		values.put("Version", this.Version);
		return values;
	}
}
