/*
 * Shows a caption bar near the bottom of the screen. The per-page text comes from a map that the
 * constructor fills once by SAX-parsing the subtitle file in Config's target directory.
 * setSubtitle shows the bar for one caption, or hides it for a blank one. setSize lays out text
 * size, padding and position from the size last stored by setScreenSize, or from Config's size at
 * construction. If parsing fails, the error is logged and any entries read before the failure are
 * kept.
 */
package jalsanor.hamastars.ebook.SubTitle;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 字幕：書頁下方的一列文字，換頁時 Controller 以 getSubtitleDictionary 取出這一頁的字幕交給 setSubtitle。
 *
 * The subtitles are read when the view is made, from the book folder's subtitle.dat:
 * <pre>
 * &lt;Subtitles&gt;
 *   &lt;Subtitle page="0"&gt;第一頁的字幕&lt;/Subtitle&gt;
 *   &lt;Subtitle page="2"&gt;...&lt;/Subtitle&gt;
 * &lt;/Subtitles&gt;
 * </pre>
 * page is the slice index (0 = first page), as in the note XML. A book without the file has an
 * empty dictionary, which Main takes as "no subtitles". A page without an entry hides the bar.
 */
public class SubtitleView extends RelativeLayout {
	private static final String DEV = "SubtitleView";
	public static final String SUBTITLE_FILE_NAME = "subtitle.dat";

	private TextView subtitleText;
	/**
	 * Keyed by page index. If the file lists the same page twice, the later entry wins, because
	 * endElement uses put.
	 */
	private HashMap<Integer, String> subtitleDictionary = new HashMap<Integer, String>();
	/**
	 * Captured from Config in the constructor and changed only through setScreenSize; setSize
	 * reads these two fields, not Config.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	public SubtitleView(Context context) {
		super(context);
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;

		subtitleText = new TextView(context);
		subtitleText.setTextColor(Color.WHITE);
		subtitleText.setGravity(Gravity.CENTER);
		subtitleText.setBackgroundColor(Color.argb(150, 0, 0, 0));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(subtitleText, textParams);

		// Starts hidden. Only setSubtitle with non-blank text makes it visible.
		setVisibility(View.GONE);
		loadSubtitle(Config.getTargetDirectoryPath() + File.separator + SUBTITLE_FILE_NAME);
	}

	/**
	 * 每頁的字幕(頁碼 → 字幕)
	 */
	public Map<Integer, String> getSubtitleDictionary() {
		// Returns the live map rather than a copy, so changes made by a caller alter the captions
		// this view holds.
		return subtitleDictionary;
	}

	/**
	 * 顯示字幕；null 或空字串時收起字幕列
	 */
	public void setSubtitle(String subtitle) {
		// Whitespace-only text such as "  " also clears and hides the bar.
		if (subtitle == null || subtitle.trim().equals("")) {
			subtitleText.setText("");
			setVisibility(View.GONE);
			return;
		}
		subtitleText.setText(subtitle);
		setVisibility(View.VISIBLE);
		// Raises the bar above its siblings in the same parent, so views added later do not cover
		// it.
		bringToFront();
	}

	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/**
	 * 字幕列在畫面下方置中，寬度為畫面的 9/10，字的大小隨畫面較短的一邊(1/24)
	 */
	public void setSize() {
		int shortSide = Math.min(screenWidth, screenHeight);
		// Example: on 1080x1920 the short side is 1080, giving 45 px text; a 240 px short side
		// gives 10, which is raised to the 12 px floor.
		int textSize = Math.max(12, shortSide / 24);
		subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// With 45 px text the padding is 22 px left and right and 11 px top and bottom.
		subtitleText.setPadding(textSize / 2, textSize / 4, textSize / 2, textSize / 4);

		// For example, a 1080 px wide screen gives a 972 px bar, centred.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth * 9 / 10, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// For example, a 1920 px tall screen lifts the bar 96 px above the bottom.
		params.bottomMargin = screenHeight / 20;
		setLayoutParams(params);
	}

	private void loadSubtitle(String path) {
		File file = new File(path);
		// With no file, nothing is parsed and the map stays empty.
		if (!file.exists())
			return;
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(file, new DefaultHandler() {
				// external entities are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				private Integer currentPage = null;
				private StringBuilder currentText = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					String name = (localName != null && !localName.equals("")) ? localName : qName;
					if (name.equals("Subtitle")) {
						// Cleared at every Subtitle start, so text from an element whose page was
						// rejected cannot carry over into this one.
						currentPage = null;
						currentText.setLength(0);
						try {
							// If the page attribute is missing, getValue returns null and trim
							// throws; if it is not a number, valueOf throws. In both cases the
							// exception is caught, currentPage stays null, and that element's text
							// is ignored.
							currentPage = Integer.valueOf(attributes.getValue("page").trim());
						} catch (Exception e) {
							DebugMessage.errorLog(DEV, "loadSubtitle", "page 不正確: " + attributes.getValue("page"));
						}
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					// Text is collected only inside a Subtitle that has a valid page. SAX may
					// deliver one element's text in several chunks, so the chunks are appended.
					if (currentPage != null)
						currentText.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					String name = (localName != null && !localName.equals("")) ? localName : qName;
					if (name.equals("Subtitle") && currentPage != null) {
						// The text is trimmed before it is stored; an element that holds only
						// whitespace is stored as "", which setSubtitle treats as hide.
						subtitleDictionary.put(currentPage, currentText.toString().trim());
						currentPage = null;
					}
				}
			});
		} catch (Exception e) {
			// Parse or I/O errors end up here, and entries already put into the map before the
			// error remain.
			DebugMessage.errorLog(DEV, "loadSubtitle", "Exception: " + e.toString());
		}
	}
}
