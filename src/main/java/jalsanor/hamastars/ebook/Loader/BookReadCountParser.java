package jalsanor.hamastars.ebook.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the read-count log "bookReadCount.xml" that BookReadCount.CountController
 * writes:
 * <pre>
 * &lt;Record&gt;
 *   &lt;UserData&gt;&lt;LoginID&gt;..&lt;/LoginID&gt;&lt;PassWord&gt;..&lt;/PassWord&gt;&lt;/UserData&gt;
 *   &lt;Books&gt;&lt;Book ID=".." ReadCount=".." ReadTime=".."/&gt;...&lt;/Books&gt;
 * &lt;/Record&gt;
 * </pre>
 * Every Book element gives one map of its attributes, in file order. The user data is not kept;
 * CountController takes the account from GlobalSetting or its own user data file.
 */
public class BookReadCountParser extends ElementTextParser {
	String DEV = "BookReadCountParser";
	private List<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();

	public BookReadCountParser() {
	}

	@Override
	public void startDocument() throws SAXException {
		// Reset at every document, so a reused handler does not return the records of an earlier
		// file.
		books = new ArrayList<HashMap<String, String>>();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Only Book elements are kept; UserData and its children are skipped. A missing attribute
		// is absent from the map, not "".
		if (qName.equals("Book")) {
			HashMap<String, String> book = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				book.put(atts.getQName(i), atts.getValue(i));
			}
			books.add(book);
		}
	}

	/**
	 * The records read, one map (ID, ReadCount, ReadTime) per Book element; empty when the file
	 * holds none.
	 */
	public List<HashMap<String, String>> getBooks() {
		// The parser's own list, not a copy.
		return books;
	}
}
