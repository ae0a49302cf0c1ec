package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The chapter menu of a book (Controller.chapterMenuAdapter, the PDF tab of the page gallery):
 * PDFMarkAdapter over the marks of the book's bookmark.xml (Controller.pdfbookMarkList).
 */
public class ChapterMenuAdapter extends PDFMarkAdapter {

	public ChapterMenuAdapter(Context context, ArrayList<Object> chapterList) {
		super(context, chapterList);
	}

	/**
	 * The top-level marks of a bookmark.xml, in PDFMarkAdapter's format: each Bookmark element is
	 * one mark with its attributes (Title, DestinationPage or Index), Depth (how deep it is nested,
	 * 0 at the top), ChildNumber and SubChapterkList (the Bookmark elements inside it). A missing
	 * or unreadable file gives none.
	 */
	public static ArrayList<Object> readChapterList(File xml) {
		final ArrayList<Object> chapters = new ArrayList<Object>();
		// A missing file, or a folder at that path, gives an empty list.
		if (!xml.isFile())
			return chapters;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(xml, new DefaultHandler() {
				// Stack of the SubChapterkList of every Bookmark not yet closed; its size is the
				// nesting depth of the next one.
				private final ArrayList<ArrayList<Object>> open = new ArrayList<ArrayList<Object>>();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if (!qName.equals("Bookmark"))
						return;
					HashMap<String, Object> chapter = new HashMap<String, Object>();
					for (int i = 0; i < atts.getLength(); i++)
						chapter.put(atts.getQName(i), atts.getValue(i));
					// For example a Bookmark inside two others gets Depth "2".
					chapter.put("Depth", String.valueOf(open.size()));
					chapter.put("SubChapterkList", new ArrayList<Object>());
					(open.isEmpty() ? chapters : open.get(open.size() - 1)).add(chapter);
					open.add((ArrayList<Object>) chapter.get("SubChapterkList"));
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// Other elements never touch the stack, so they do not change the depth of the
					// marks inside them.
					if (qName.equals("Bookmark"))
						open.remove(open.size() - 1);
				}
			});
		} catch (Exception e) {
			// The marks read before a parse error are kept and still counted.
			Log.e("ChapterMenuAdapter", "readChapterList " + e.toString());
		}
		// ChildNumber is set after parsing, when every list is complete; it recurses through every
		// level.
		countChildren(chapters);
		return chapters;
	}

	private static void countChildren(ArrayList<Object> chapters) {
		for (Object each : chapters) {
			ArrayList<Object> children = (ArrayList<Object>) ((HashMap<String, Object>) each).get("SubChapterkList");
			((HashMap<String, Object>) each).put("ChildNumber", String.valueOf(children.size()));
			countChildren(children);
		}
	}
}
