package jalsanor.hamastars.ebook.Loader;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for a book list file: booklist.xml in the app folder (all books of every category,
 * for the search over all books) and the booklist.dat of a category folder that BookListXml
 * writes. Both use one format, one Book element per book in shelf order:
 * <pre>
 * &lt;BookList&gt;
 *   &lt;Book FilePath="/.../Books/book1" BookName=".." Author=".." Outline=".." Introduction=".." /&gt;
 * &lt;/BookList&gt;
 * </pre>
 * Every attribute of a Book element, and the text of each of its child elements, goes into the
 * book's map under its name. FilePath, BookName, Author, Outline and Introduction are always
 * present in the map (empty when the file lacks them), because the bookcase reads them without a
 * check.
 */
public class BookListSAXParser extends ElementTextParser {
	/**
	 * Tag used in this parser's log lines.
	 */
	String DEV = "BookListSAXParser";
	/**
	 * These five keys are filled with "" when a Book element lacks them, so readers get a value
	 * without a null check.
	 */
	static final String[] requiredKeys = { "FilePath", "BookName", "Author", "Outline", "Introduction" };

	public ArrayList<HashMap<String, String>> bookList = new ArrayList<HashMap<String, String>>();

	private HashMap<String, String> book = null;

	public BookListSAXParser() {
	}

	@Override
	public void startDocument() throws SAXException {
		// Reset at every document, so a handler that parses a second file does not keep the books
		// of the first.
		bookList = new ArrayList<HashMap<String, String>>();
		book = null;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("Book")) {
			book = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				book.put(atts.getQName(i), atts.getValue(i));
			}
		} else if (book != null && currentKey == null) {
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String text;
		if (qName.equals("Book") && book != null) {
			// Missing keys are filled before the map is added, so every listed book holds all
			// five.
			for (String key : requiredKeys) {
				if (!book.containsKey(key))
					book.put(key, "");
			}
			bookList.add(book);
			book = null;
		} else if ((text = textEndedBy(qName)) != null) {
			book.put(qName, text);
		}
	}
}
