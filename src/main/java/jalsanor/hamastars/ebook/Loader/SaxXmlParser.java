package jalsanor.hamastars.ebook.Loader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that reads the book information from a book's index.dat for the bookcase: name,
 * author, purpose, introduction and the bookmark flag. The values are the attributes BookName,
 * Author, Purpose, Introduction and IsBookMark of the root element (the Book element that opens
 * the index, before its page list), for example
 * <pre>
 * &lt;Book BookName="Sample" Author="A. Writer" Purpose=".." Introduction=".." IsBookMark="false" ...&gt;
 * </pre>
 * Child elements with these names are read as well, so an index that keeps the information as
 * element text (&lt;BookName&gt;Sample&lt;/BookName&gt;) gives the same result; AuthorName counts as Author.
 * The page list that follows is skipped. The bookcase shares one instance for all books, so every
 * parse starts from empty values.
 */
public class SaxXmlParser extends ElementTextParser {
	String DEV = "SaxXmlParser";

	private String bookName = "";
	private String bookAuthor = "";
	private String bookPurpose = "";
	private String bookIntroduction = "";
	private boolean isBookMark = false;

	private boolean isRootElement = true;

	public SaxXmlParser() {
	}

	@Override
	public void startDocument() throws SAXException {
		// One instance reads every book. Without this reset, a book without an Author would show
		// the previous book's author.
		bookName = "";
		bookAuthor = "";
		bookPurpose = "";
		bookIntroduction = "";
		isBookMark = false;
		isRootElement = true;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Only the first element's attributes are read. Attributes in the page list after it are
		// never taken as book information.
		if (isRootElement) {
			isRootElement = false;
			for (int i = 0; i < atts.getLength(); i++) {
				setValue(atts.getQName(i), atts.getValue(i));
			}
		} else if (currentKey == null && isBookInformationKey(qName)) {
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String text = textEndedBy(qName);
		if (text != null)
			setValue(qName, text);
	}

	private boolean isBookInformationKey(String key) {
		// These names must match those in setValue (case ignored). A name in only one of the two
		// is either never read or never stored.
		return key.equalsIgnoreCase("BookName") || key.equalsIgnoreCase("Author") || key.equalsIgnoreCase("AuthorName")
				|| key.equalsIgnoreCase("Purpose") || key.equalsIgnoreCase("Introduction") || key.equalsIgnoreCase("IsBookMark");
	}

	private void setValue(String key, String value) {
		// A missing value becomes "", so the getters never return null.
		if (value == null)
			value = "";
		if (key.equalsIgnoreCase("BookName")) {
			bookName = value;
		} else if (key.equalsIgnoreCase("Author") || key.equalsIgnoreCase("AuthorName")) {
			// Author and AuthorName share one field, and whichever comes later in the document
			// wins.
			bookAuthor = value;
		} else if (key.equalsIgnoreCase("Purpose")) {
			bookPurpose = value;
		} else if (key.equalsIgnoreCase("Introduction")) {
			bookIntroduction = value;
		} else if (key.equalsIgnoreCase("IsBookMark")) {
			// Only "true" or "Y" in any case, or "1", set the flag. Anything else, including "",
			// clears it.
			isBookMark = value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("Y");
		}
	}

	public String getBookName() {
		return bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public String getBookPurpose() {
		return bookPurpose;
	}

	public String getBookIntroduction() {
		return bookIntroduction;
	}

	public boolean getIsBookMark() {
		return isBookMark;
	}
}
