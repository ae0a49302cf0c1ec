package jalsanor.hamastars.ebook.Loader.booksetting;

import android.content.Context;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.Loader.ElementTextParser;

/**
 * SAX handler for the per-book settings file that BookSettingController.saveXML writes:
 * <pre>
 * &lt;BookSetting&gt;
 *   &lt;LastReadingPage&gt;12&lt;/LastReadingPage&gt;
 *   &lt;BookMarkPages&gt;3;10;25&lt;/BookMarkPages&gt;
 *   &lt;HiddenPages&gt;4&lt;/HiddenPages&gt;
 * &lt;/BookSetting&gt;
 * </pre>
 * Each child element of BookSetting becomes one entry of dictionary: element name to its text.
 * An element without text (a list that was emptied, written as &lt;BookMarkPages /&gt;) gives no
 * entry, so the controller treats it like a missing list instead of failing on an empty number.
 */
public class BookSettingXmlParser extends ElementTextParser {
	String DEV = "BookSettingXmlParser";
	Context context;
	public HashMap<String, Object> dictionary = new HashMap<String, Object>();

	private boolean inBookSetting = false;

	public BookSettingXmlParser(Context context) {
		this.context = context;
	}

	@Override
	public void startDocument() throws SAXException {
		// Each parse starts with an empty dictionary, so a setting missing from this file does not
		// keep an earlier file's value.
		dictionary = new HashMap<String, Object>();
		inBookSetting = false;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// The root name is case-sensitive. Elements outside BookSetting are never read as
		// settings.
		if (qName.equals("BookSetting")) {
			inBookSetting = true;
		} else if (inBookSetting && currentKey == null) {
			// only direct children of BookSetting are settings
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String value;
		if (qName.equals("BookSetting")) {
			inBookSetting = false;
		} else if ((value = textEndedBy(qName)) != null) {
			// Empty text gives no entry, so "<BookMarkPages />" is the same as no bookmark list.
			if (value.length() > 0)
				dictionary.put(qName, value);
		}
	}
}
