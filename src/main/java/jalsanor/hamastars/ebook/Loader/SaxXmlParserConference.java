package jalsanor.hamastars.ebook.Loader;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the meeting information of a book, the optional index2.dat in a book folder:
 * the meeting room, the category, the attachment name shown for the file and its position on the
 * shelf (0-based). The values are the attributes RoomName, CategoryName, AttachName and Position
 * of the root element, for example
 * <pre>
 * &lt;Conference RoomName="Room 1" CategoryName="Agenda" AttachName="Item 3" Position="2"/&gt;
 * </pre>
 * or the text of child elements with these names. The bookcase shares one instance for all
 * books, so every parse starts from empty values.
 */
public class SaxXmlParserConference extends ElementTextParser {
	String DEV = "SaxXmlParserConference";

	private String roomName = "";
	private String categoryName = "";
	private String attachName = "";
	private int position = 0;

	private boolean isRootElement = true;

	public SaxXmlParserConference() {
	}

	@Override
	public void startDocument() throws SAXException {
		// Reset for every parse, because one instance reads the index2.dat of every book and a
		// book without one must not keep another book's values.
		roomName = "";
		categoryName = "";
		attachName = "";
		position = 0;
		isRootElement = true;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// As in SaxXmlParser, only the root element's attributes are read and the rest come from
		// child element text.
		if (isRootElement) {
			isRootElement = false;
			for (int i = 0; i < atts.getLength(); i++) {
				setValue(atts.getQName(i), atts.getValue(i));
			}
		} else if (currentKey == null && isConferenceKey(qName)) {
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String text = textEndedBy(qName);
		if (text != null)
			setValue(qName, text);
	}

	private boolean isConferenceKey(String key) {
		return key.equalsIgnoreCase("RoomName") || key.equalsIgnoreCase("CategoryName")
				|| key.equalsIgnoreCase("AttachName") || key.equalsIgnoreCase("Position");
	}

	private void setValue(String key, String value) {
		if (value == null)
			value = "";
		if (key.equalsIgnoreCase("RoomName")) {
			roomName = value;
		} else if (key.equalsIgnoreCase("CategoryName")) {
			categoryName = value;
		} else if (key.equalsIgnoreCase("AttachName")) {
			attachName = value;
		} else if (key.equalsIgnoreCase("Position")) {
			try {
				// Blanks around the number are allowed (" 2 " gives 2). A value that is not a
				// number is logged and becomes 0, the first shelf place.
				position = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				Log.e(DEV, "Position is not a number: " + value);
				position = 0;
			}
		}
	}

	public String getRoomName() {
		return roomName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getAttachName() {
		return attachName;
	}

	public int getPosition() {
		return position;
	}
}
