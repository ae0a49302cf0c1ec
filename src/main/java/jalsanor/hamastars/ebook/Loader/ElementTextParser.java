package jalsanor.hamastars.ebook.Loader;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * What the app's SAX handlers share: they read the text of one element at a time (readText when
 * it starts, textEndedBy when an element ends), and they never load external entities.
 */
public abstract class ElementTextParser extends DefaultHandler {
	/** name of the element whose text is being read, or null */
	protected String currentKey = null;
	private StringBuilder currentText = new StringBuilder();

	/** Reads the text of the element qName, which starts now. */
	protected void readText(String qName) {
		currentKey = qName;
		// Clearing the buffer keeps the previous element's text out of this one.
		currentText.setLength(0);
	}

	/** The trimmed text of the element being read when qName is the one that ends, else null. */
	protected String textEndedBy(String qName) {
		// Only the element passed to readText ends the reading. A nested child's end returns null
		// and leaves reading on, so the child's text stays in the result.
		if (currentKey == null || !qName.equals(currentKey))
			return null;
		currentKey = null;
		return currentText.toString().trim();
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// Text outside an element being read is dropped.
		if (currentKey != null)
			currentText.append(ch, start, length);
	}

	// external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty text instead of being fetched.
		return new InputSource(new StringReader(""));
	}
}
