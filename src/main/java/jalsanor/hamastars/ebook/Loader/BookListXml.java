package jalsanor.hamastars.ebook.Loader;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.BookCache;

/**
 * The ordered book list of one category, kept in booklist.dat of the category folder. The order
 * is the shelf order: the bookcase lists the books of the file, with the book folders the file
 * does not know yet before them (Config.downloadPutFirst) or after them, and writes the list back
 * after the user moves a book.
 * <p>
 * The file is the book list format of BookListSAXParser, one Book element per book with the
 * BookCache.BookXmlData fields as attributes:
 * <pre>
 * &lt;BookList&gt;
 *   &lt;Book FilePath=".." BookName=".." Author=".." Outline=".." Introduction=".." RoomName=".."
 *         CategoryName=".." AttachName=".." Cover=".." expiredDate=".." IsBookMark="false" Position="0"/&gt;
 * &lt;/BookList&gt;
 * </pre>
 * Fields that are null are left out. A missing or unreadable file gives an empty list. Changes
 * stay in memory until WriteBackXmlFile.
 */
public class BookListXml {
	String DEV = "BookListXml";

	private String booklistPath;
	private String categories;
	private ArrayList<BookCache.BookXmlData> books = new ArrayList<BookCache.BookXmlData>();

	public BookListXml(String booklistDatPath) {
		this.booklistPath = booklistDatPath;
		// the list belongs to the category whose folder holds the file
		File parent = new File(booklistDatPath).getParentFile();
		// A path without a folder part gives the category "".
		this.categories = (parent == null) ? "" : parent.getName();
		load();
	}

	private void load() {
		File file = new File(booklistPath);
		// A list that was never written is an empty list, not an error.
		if (!file.exists()) {
			Log.d(DEV, "no book list yet: " + booklistPath);
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			BookListSAXParser handler = new BookListSAXParser();
			parser.parse(in, handler);
			for (HashMap<String, String> map : handler.bookList) {
				// an entry without a folder cannot be shown or opened
				if (map.get("FilePath").equals(""))
					continue;
				books.add(toBookXmlData(map));
			}
		} catch (Exception e) {
			Log.e(DEV, "read " + booklistPath + " failed: " + e.toString());
			// A file that fails part-way gives an empty list rather than some of its books.
			books.clear();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Log.d(DEV, "book list " + booklistPath + " holds " + books.size() + " books");
	}

	private BookCache.BookXmlData toBookXmlData(HashMap<String, String> map) {
		BookCache.BookXmlData data = new BookCache.BookXmlData();
		data.FilePath = map.get("FilePath");
		data.BookName = map.get("BookName");
		data.Author = map.get("Author");
		data.Outline = map.get("Outline");
		data.Introduction = map.get("Introduction");
		data.RoomName = map.get("RoomName");
		data.CategoryName = map.get("CategoryName");
		data.AttachName = map.get("AttachName");
		data.Cover = map.get("Cover");
		data.expiredDate = map.get("expiredDate");
		// Only "true" in any letter case is a bookmark; a missing value is false.
		data.IsBookMark = "true".equalsIgnoreCase(map.get("IsBookMark"));
		// A missing or unreadable Position is 0; surrounding blanks are allowed, so " 3 " gives 3.
		data.Position = 0;
		if (map.containsKey("Position")) {
			try {
				data.Position = Integer.parseInt(map.get("Position").trim());
			} catch (NumberFormatException e) {
				Log.e(DEV, "Position is not a number: " + map.get("Position"));
			}
		}
		return data;
	}

	/** Name of the category (its folder name) this list belongs to. */
	public String getCategories() {
		return categories;
	}

	public synchronized int BookNumber() {
		return books.size();
	}

	/** The book at index in shelf order, or null when there is none. */
	public synchronized BookCache.BookXmlData getBook(int index) {
		if (index < 0 || index >= books.size())
			return null;
		return books.get(index);
	}

	/** The book at shelf position pos (0 = first), or null when there is none. */
	public synchronized BookCache.BookXmlData getBookByPos(int pos) {
		// Shelf position and list index are the same number.
		return getBook(pos);
	}

	/** Index of the book in the folder filePath, or -1 when the list does not hold it. */
	public synchronized int findIndexByFilePath(String filePath) {
		if (filePath == null)
			return -1;
		for (int i = 0; i < books.size(); i++) {
			if (filePath.equals(books.get(i).FilePath))
				return i;
		}
		return -1;
	}

	/**
	 * Adds a book at the end, or at the front when new books come first on the shelf
	 * (Config.downloadPutFirst), so that the list keeps the shelf order; a book already listed
	 * (same folder) is replaced in place.
	 */
	public synchronized void AppendBook(BookCache.BookXmlData bookXmlData) {
		if (bookXmlData == null || bookXmlData.FilePath == null)
			return;
		// A book already listed keeps its shelf place and only its data is replaced.
		int index = findIndexByFilePath(bookXmlData.FilePath);
		if (index >= 0)
			books.set(index, bookXmlData);
		else if (Config.downloadPutFirst)
			books.add(0, bookXmlData);
		else
			books.add(bookXmlData);
	}

	public synchronized void RemoveBookByFilePath(String filePath) {
		int index = findIndexByFilePath(filePath);
		// Searches again after each removal, so every entry with that folder goes, duplicates
		// included.
		while (index >= 0) {
			books.remove(index);
			index = findIndexByFilePath(filePath);
		}
	}

	/** Exchanges the books at the two indices; indices outside the list change nothing. */
	public synchronized void SwapElement(int first, int second) {
		// The same index twice changes nothing.
		if (first < 0 || second < 0 || first >= books.size() || second >= books.size() || first == second)
			return;
		BookCache.BookXmlData temp = books.get(first);
		books.set(first, books.get(second));
		books.set(second, temp);
	}

	/**
	 * Writes the list to booklist.dat. The document is built in memory and written to a temporary
	 * file that then replaces the old one, so a failed write leaves the old list.
	 */
	public synchronized void WriteBackXmlFile() {
		// The whole document is built in memory first, so a serializer error ends the write before
		// any file is touched.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "BookList");
			for (BookCache.BookXmlData book : books) {
				serializer.startTag("", "Book");
				putAttribute(serializer, "FilePath", book.FilePath);
				putAttribute(serializer, "BookName", book.BookName);
				putAttribute(serializer, "Author", book.Author);
				putAttribute(serializer, "Outline", book.Outline);
				putAttribute(serializer, "Introduction", book.Introduction);
				putAttribute(serializer, "RoomName", book.RoomName);
				putAttribute(serializer, "CategoryName", book.CategoryName);
				putAttribute(serializer, "AttachName", book.AttachName);
				putAttribute(serializer, "Cover", book.Cover);
				putAttribute(serializer, "expiredDate", book.expiredDate);
				// Written as "true"/"false", which load reads back case-insensitively.
				putAttribute(serializer, "IsBookMark", Boolean.toString(book.IsBookMark));
				putAttribute(serializer, "Position", Integer.toString(book.Position));
				serializer.endTag("", "Book");
			}
			serializer.endTag("", "BookList");
			serializer.endDocument();

			File target = new File(booklistPath);
			File folder = target.getParentFile();
			if (folder != null && !folder.exists())
				folder.mkdirs();
			// The temporary file lies next to the target, so the rename stays within one folder.
			File temp = new File(booklistPath + ".tmp");
			FileWriter fw = new FileWriter(temp);
			try {
				fw.write(writer.toString());
			} finally {
				// Closed in finally so the temporary file is released even when the write throws.
				fw.close();
			}
			// File.renameTo does not replace an existing file on every platform, so the old list
			// is deleted first.
			if (target.exists() && !target.delete())
				Log.e(DEV, "could not replace " + booklistPath);
			if (!temp.renameTo(target))
				Log.e(DEV, "could not write " + booklistPath);
		} catch (IOException e) {
			Log.e(DEV, "WriteBackXmlFile IOException " + e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(DEV, "WriteBackXmlFile IllegalArgumentException " + e.toString());
		} catch (IllegalStateException e) {
			Log.e(DEV, "WriteBackXmlFile IllegalStateException " + e.toString());
		}
	}

	/**
	 * A null field is left out of the element; on reading it comes back null, except the five keys
	 * BookListSAXParser fills with "".
	 */
	private void putAttribute(XmlSerializer serializer, String name, String value) throws IOException {
		if (value != null)
			serializer.attribute("", name, value);
	}
}
