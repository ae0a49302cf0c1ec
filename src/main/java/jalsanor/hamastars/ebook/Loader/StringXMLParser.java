package jalsanor.hamastars.ebook.Loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the note list that the note web service returns (NotesAuthentication saves the
 * reply as received.xml in the book folder). The reply lists the notes saved on the server for
 * the book, newest first:
 * <pre>
 * &lt;NoteList&gt;
 *   &lt;Note path="http://.../notes/book1_20240101.xml" name="Lesson 1" time="2024/01/01 10:00:00"/&gt;
 * &lt;/NoteList&gt;
 * </pre>
 * Each Note element becomes one HashMap&lt;String, Object&gt; of its attributes and of the text of its
 * child elements (so &lt;Note&gt;&lt;path&gt;..&lt;/path&gt;&lt;/Note&gt; works too). "path" is the address the
 * note file is downloaded from (Controller.autoDownloadNote); a Note without it is left out.
 */
public class StringXMLParser extends ElementTextParser {
	String DEV = "StringXMLParser";
	Context context;

	private List<Object> noteList = new ArrayList<Object>();
	private HashMap<String, Object> note = null;

	public StringXMLParser(Context context) {
		this.context = context;
	}

	@Override
	public void startDocument() throws SAXException {
		// Each parse gets a new list, so a list handed out by an earlier parse is not changed.
		noteList = new ArrayList<Object>();
		note = null;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// "Note" is matched case-sensitively. Elements outside a Note are ignored because note is
		// null there.
		if (qName.equals("Note")) {
			note = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				note.put(atts.getQName(i), atts.getValue(i));
			}
		} else if (note != null && currentKey == null) {
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String text;
		// A Note whose path is missing or blank is dropped. Main.netNoteListView relies on every
		// listed note having a path.
		if (qName.equals("Note") && note != null) {
			Object path = note.get("path");
			if (path != null && path.toString().trim().length() > 0)
				noteList.add(note);
			// Cleared so that text after the Note cannot be stored into it.
			note = null;
		} else if ((text = textEndedBy(qName)) != null) {
			// Child text is stored under the element name and replaces an attribute of the same
			// name.
			note.put(qName, text);
		}
	}

	/** The notes of the reply in document order; empty when there are none. */
	public List<Object> getNoteList() {
		return noteList;
	}
}
