package jalsanor.hamastars.ebook.GoEzB.BoardStyle;

import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.Controller;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;

/**
 * 互動版面樣式：the board styles of the book editor and how often the open book uses each.
 *
 * A board style is a picture (the board) with rectangles on it, the places for embedded objects
 * (a picture, a picture scroll, a slide show or a rotating picture). The editor's styles are
 * listed in the assets, in drawable/interactiveBoardStyle/styleList.xml:
 * <pre>
 * &lt;InteractiveBoardStyleList&gt;
 *  &lt;InteractiveBoardStyle StyleID="1" FullType="0" FileName="style1.png" Width="1024" Height="768"&gt;
 *   &lt;Rect X="40" Y="60" Width="440" Height="300"/&gt;   one per place, in the board's own size
 *  &lt;/InteractiveBoardStyle&gt;
 * &lt;/InteractiveBoardStyleList&gt;
 * </pre>
 * with the board pictures beside it (drawable/interactiveBoardStyle/&lt;FileName&gt;). FullType
 * "1" marks a style made to fill a whole page with pictures (the toolbar's multi-picture import);
 * "0" a page layout (the toolbar's new page).
 *
 * A board on a page keeps its style's picture in the book's resource folder; boards of one style
 * share that file. styleUsedNumber counts, for each style, the boards of the open book, so that
 * the file is deleted with the last board (Controller). The count is taken from the book's pages
 * when a book is first asked about, and holds an entry for every style of the list and every style
 * the book uses.
 */
public class InteractiveBoardStyle {
	private static final String DEV = "InteractiveBoardStyle";

	/** asset folder of the styles (under the assets' drawable folder for LoadAssetsImage) */
	public static final String STYLE_FOLDER = "interactiveBoardStyle";
	private static final String STYLE_LIST = "drawable/" + STYLE_FOLDER + "/styleList.xml";
	private static final String BOARD_FORMATTER_TYPE = "Wellero.AddIns.Whiteboard.InteractiveBoardStyleObjectFormatter";

	private static InteractiveBoardStyle self = null;

	/** the styles of the editor by StyleID */
	public HashMap<Integer, StyleInfo> styleInfo = new HashMap<Integer, StyleInfo>();
	/** boards of the open book by StyleID */
	public HashMap<Integer, Integer> styleUsedNumber = new HashMap<Integer, Integer>();

	/** the reader whose book was counted */
	private Controller countedController = null;

	/**
	 * 一種版面樣式
	 */
	public static class StyleInfo {
		public int styleID;
		/** "1": the board fills the page */
		public String fullType = "0";
		/** the board's picture in the style folder */
		public String fileName = "";
		/** the size the rectangles are given in */
		public int width;
		public int height;
		/** the places of the embedded objects */
		public List<Rect> rectList = new ArrayList<Rect>();
	}

	private InteractiveBoardStyle() {
		loadStyleList();
	}

	/**
	 * The styles, with the use counts of the book that is open.
	 */
	public static InteractiveBoardStyle getSelf() {
		if (self == null)
			self = new InteractiveBoardStyle();
		// The instance is shared by every reader, so the counts are taken again whenever the open
		// reader is not the one last counted. release() forgets that reader, so even the same
		// reader is counted again after it.
		if (Main.controller != null && self.countedController != Main.controller)
			self.countBook(Main.controller);
		return self;
	}

	/**
	 * The book is closed: the counts are taken again for the next book.
	 */
	public static void release() {
		if (self != null) {
			self.countedController = null;
			self.styleUsedNumber.clear();
		}
	}

	private void loadStyleList() {
		// Without an asset manager the list stays empty for the life of the instance, because the
		// constructor runs only once.
		if (Config.assetManager == null)
			return;
		InputStream in = null;
		try {
			in = Config.assetManager.open(STYLE_LIST);
			DefaultHandler handler = new DefaultHandler() {
				private StyleInfo info = null;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if (qName.equals("InteractiveBoardStyle")) {
						info = new StyleInfo();
						// A missing or unreadable StyleID gives -1, and endElement then drops the
						// style.
						info.styleID = parseInt(atts.getValue("StyleID"), -1);
						info.fullType = atts.getValue("FullType") == null ? "0" : atts.getValue("FullType");
						info.fileName = atts.getValue("FileName") == null ? "" : atts.getValue("FileName");
						info.width = parseInt(atts.getValue("Width"), 0);
						info.height = parseInt(atts.getValue("Height"), 0);
					} else if (qName.equals("Rect") && info != null) {
						int x = parseInt(atts.getValue("X"), 0);
						int y = parseInt(atts.getValue("Y"), 0);
						// Width and Height are turned into edges: X=40, Width=440 gives left 40
						// and right 480.
						info.rectList.add(new Rect(x, y, x + parseInt(atts.getValue("Width"), 0), y + parseInt(atts.getValue("Height"), 0)));
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// A style is stored only at its closing tag. If parsing fails partway, the
					// styles already closed are kept.
					if (qName.equals("InteractiveBoardStyle") && info != null) {
						if (info.styleID >= 0)
							styleInfo.put(info.styleID, info);
						info = null;
					}
				}
			};
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			Log.d(DEV, "styles=" + styleInfo.size());
		} catch (Exception e) {
			Log.e(DEV, "loadStyleList " + e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Counts the boards of each style on the pages of the book.
	 */
	private void countBook(Controller controller) {
		countedController = controller;
		styleUsedNumber.clear();
		// Every listed style starts at 0, so a lookup for a listed style never returns null.
		for (Integer styleID : styleInfo.keySet())
			styleUsedNumber.put(styleID, 0);
		if (controller.ProcedureSliceList == null)
			return;
		for (GeneralProcedureSlice slice : controller.ProcedureSliceList) {
			if (slice == null || slice.whiteboardObjectDictionaryArray == null)
				continue;
			for (HashMap<String, Object> object : slice.whiteboardObjectDictionaryArray) {
				if (!BOARD_FORMATTER_TYPE.equals(object.get("FormatterType")) || object.get("StyleID") == null)
					continue;
				// A board with an unreadable StyleID is counted under -1.
				int styleID = parseInt(object.get("StyleID").toString(), -1);
				Integer count = styleUsedNumber.get(styleID);
				styleUsedNumber.put(styleID, count == null ? 1 : count + 1);
			}
		}
	}

	private static int parseInt(String value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			// Parsed as a double and truncated: "2.0" and "2.7" both give 2. Values past the int
			// range are clamped by the cast.
			return (int) Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
