package jalsanor.hamastars.ebook.Text;

import android.graphics.Color;
import android.util.Log;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 頁面文字解碼：reads the text of a page (GeneralProcedureSlice.Description) into paragraphs and
 * spans of equal formatting.
 *
 * The authoring tool stores a page's text as rich text, in one of three forms, all read here:
 * <ul>
 * <li>RTF ("{\rtf1 ..."): \par ends a paragraph, \fs sets the size in half points, \cf a colour of
 * the colour table, \f a font of the font table; \'hh characters are read in the document's code
 * page (\ansicpg) and the characters of the u control word as Unicode;</li>
 * <li>XML in the style of a flow document: Paragraph elements holding Run (or Span) elements, with
 * the attributes FontFamily, FontSize and Foreground ("#AARRGGBB" or "#RRGGBB") inherited from
 * the enclosing elements; LineBreak is a line break; without Paragraph elements all text is one
 * paragraph;</li>
 * <li>plain text: one paragraph per line.</li>
 * </ul>
 * getSentence is the plain text, paragraphs joined by "\n". The spans of a paragraph follow its
 * text without gaps (RechTextView relies on that), so every paragraph has at least one span, an
 * empty one for an empty paragraph. A font the text does not name is "".
 */
public class RichTextFormatDecoder {
	private static final String DEV = "RichTextFormatDecoder";

	private static final float DEFAULT_FONT_SIZE = 12;
	private static final int DEFAULT_FONT_COLOR = Color.BLACK;

	private List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	private String sentence = "";
	private Paragraph currentParagraph = null;
	private Span currentSpan = null;

	private static class Paragraph {
		String fontFamily = "";
		List<Span> spans = new ArrayList<Span>();

		String getText() {
			StringBuilder sb = new StringBuilder();
			for (Span span : spans)
				sb.append(span.text);
			return sb.toString();
		}
	}

	private static class Span {
		StringBuilder text = new StringBuilder();
		float fontSize = DEFAULT_FONT_SIZE;
		int fontColor = DEFAULT_FONT_COLOR;
		String fontFamily = "";

		Span(float fontSize, int fontColor, String fontFamily) {
			this.fontSize = fontSize;
			this.fontColor = fontColor;
			this.fontFamily = emptyToLiteral(fontFamily);
		}

		boolean sameFormat(float size, int color, String family) {
			return fontSize == size && fontColor == color && fontFamily.equals(emptyToLiteral(family));
		}
	}

	public RichTextFormatDecoder(String description) {
		String text = (description == null) ? "" : description;
		String trimmed = text.trim();
		try {
			if (trimmed.startsWith("{\\rtf"))
				new RtfReader(trimmed).read();
			else if (trimmed.startsWith("<"))
				readXml(trimmed);
			else
				readPlainText(text);
		} catch (Exception e) {
			// A broken text is still shown, as plain text.
			Log.e(DEV, "decode " + e.toString());
			paragraphs.clear();
			readPlainText(text);
		}
		finish();
	}

	//#region 取得內容
	/**
	 * 純文字內容
	 */
	public String getSentence() {
		return sentence;
	}

	public int getParagraphCount() {
		return paragraphs.size();
	}

	public void setParagraph(int index) {
		currentParagraph = paragraphs.get(index);
		currentSpan = null;
	}

	public int getSpanCount() {
		return currentParagraph == null ? 0 : currentParagraph.spans.size();
	}

	public String getParagraphFontFamily() {
		return currentParagraph == null ? "" : currentParagraph.fontFamily;
	}

	public void setSpan(int index) {
		currentSpan = currentParagraph.spans.get(index);
	}

	/**
	 * Number of characters of the span.
	 */
	public int getSpanStringCount() {
		return currentSpan == null ? 0 : currentSpan.text.length();
	}

	public float getSpanFontSize() {
		return currentSpan == null ? DEFAULT_FONT_SIZE : currentSpan.fontSize;
	}

	public int getSpanFontColor() {
		return currentSpan == null ? DEFAULT_FONT_COLOR : currentSpan.fontColor;
	}

	public String getSpanFontFamily() {
		return currentSpan == null ? "" : currentSpan.fontFamily;
	}
	//#endregion

	//#region 建立段落
	private void newParagraph(String fontFamily) {
		Paragraph paragraph = new Paragraph();
		paragraph.fontFamily = emptyToLiteral(fontFamily);
		paragraphs.add(paragraph);
	}

	private void appendText(String text, float fontSize, int fontColor, String fontFamily) {
		if (text.length() == 0)
			return;
		if (paragraphs.isEmpty())
			newParagraph(fontFamily);
		Paragraph paragraph = paragraphs.get(paragraphs.size() - 1);
		if (paragraph.spans.isEmpty() && paragraph.fontFamily.length() == 0)
			paragraph.fontFamily = emptyToLiteral(fontFamily);
		Span last = paragraph.spans.isEmpty() ? null : paragraph.spans.get(paragraph.spans.size() - 1);
		if (last == null || !last.sameFormat(fontSize, fontColor, fontFamily)) {
			last = new Span(fontSize, fontColor, fontFamily);
			paragraph.spans.add(last);
		}
		last.text.append(text);
	}

	/**
	 * Empty paragraphs at the end (the closing \par of RTF) are dropped; every other paragraph gets
	 * a span, and the sentence is built.
	 */
	private void finish() {
		while (!paragraphs.isEmpty() && paragraphs.get(paragraphs.size() - 1).getText().length() == 0)
			paragraphs.remove(paragraphs.size() - 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph paragraph = paragraphs.get(i);
			if (paragraph.spans.isEmpty())
				paragraph.spans.add(new Span(DEFAULT_FONT_SIZE, DEFAULT_FONT_COLOR, paragraph.fontFamily));
			if (i > 0)
				sb.append('\n');
			sb.append(paragraph.getText());
		}
		sentence = sb.toString();
	}

	private void readPlainText(String text) {
		String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (String line : lines) {
			newParagraph("");
			appendText(line, DEFAULT_FONT_SIZE, DEFAULT_FONT_COLOR, "");
		}
	}

	private static String emptyToLiteral(String value) {
		return (value == null || value.length() == 0) ? "" : value;
	}
	//#endregion

	//#region XML
	private void readXml(String xml) throws Exception {
		final boolean hasParagraphElement = xml.contains("<Paragraph") || xml.contains(":Paragraph");
		DefaultHandler handler = new DefaultHandler() {
			/** the formatting in force at each open element */
			private List<float[]> sizeStack = new ArrayList<float[]>();
			private List<int[]> colorStack = new ArrayList<int[]>();
			private List<String> familyStack = new ArrayList<String>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				String name = localNameOf(qName);
				float size = sizeStack.isEmpty() ? DEFAULT_FONT_SIZE : sizeStack.get(sizeStack.size() - 1)[0];
				int color = colorStack.isEmpty() ? DEFAULT_FONT_COLOR : colorStack.get(colorStack.size() - 1)[0];
				String family = familyStack.isEmpty() ? "" : familyStack.get(familyStack.size() - 1);
				HashMap<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < atts.getLength(); i++)
					attributes.put(localNameOf(atts.getQName(i)), atts.getValue(i));
				if (attributes.containsKey("FontSize"))
					size = parseSize(attributes.get("FontSize"), size);
				if (attributes.containsKey("Foreground"))
					color = parseColor(attributes.get("Foreground"), color);
				if (attributes.containsKey("FontFamily"))
					family = attributes.get("FontFamily");
				sizeStack.add(new float[] { size });
				colorStack.add(new int[] { color });
				familyStack.add(family);

				if (name.equals("Paragraph"))
					newParagraph(family);
				else if (name.equals("LineBreak"))
					appendText("\n", size, color, family);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (!sizeStack.isEmpty()) {
					sizeStack.remove(sizeStack.size() - 1);
					colorStack.remove(colorStack.size() - 1);
					familyStack.remove(familyStack.size() - 1);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Text between paragraphs is only the layout of the XML.
				if (hasParagraphElement && paragraphs.isEmpty())
					return;
				String text = new String(ch, start, length);
				if (hasParagraphElement && text.trim().length() == 0 && text.indexOf('\n') >= 0)
					return;
				float size = sizeStack.isEmpty() ? DEFAULT_FONT_SIZE : sizeStack.get(sizeStack.size() - 1)[0];
				int color = colorStack.isEmpty() ? DEFAULT_FONT_COLOR : colorStack.get(colorStack.size() - 1)[0];
				String family = familyStack.isEmpty() ? "" : familyStack.get(familyStack.size() - 1);
				appendText(text, size, color, family);
			}
		};
		// A page's text declares no document type; one that does is shown as plain text.
		if (xml.contains("<!DOCTYPE"))
			throw new Exception("document type declaration not read");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	private static String localNameOf(String qName) {
		int colon = qName.indexOf(':');
		return colon >= 0 ? qName.substring(colon + 1) : qName;
	}

	private static float parseSize(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.trim().replace("px", "").replace("pt", ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static int parseColor(String value, int defaultValue) {
		try {
			return Color.parseColor(value.trim());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
	//#endregion

	//#region RTF
	/**
	 * A reader of the RTF that rich text boxes write: groups, the font and colour tables, the
	 * character formatting and paragraphs. Destinations that hold no text of the page (pictures,
	 * style sheets, document information, "\*" groups) are skipped.
	 */
	private class RtfReader {
		private final String rtf;
		private int pos = 0;

		private HashMap<Integer, String> fontTable = new HashMap<Integer, String>();
		private List<Integer> colorTable = new ArrayList<Integer>();
		private Charset charset = null;

		/** the state of the group being read; a copy is kept for each open group */
		private class State {
			float fontSize = DEFAULT_FONT_SIZE;
			int colorIndex = 0;
			int fontIndex = -1;
			int unicodeSkip = 1;
			/** 0 text, 1 font table, 2 colour table, 3 skipped */
			int destination = 0;

			State copy() {
				State s = new State();
				s.fontSize = fontSize;
				s.colorIndex = colorIndex;
				s.fontIndex = fontIndex;
				s.unicodeSkip = unicodeSkip;
				s.destination = destination;
				return s;
			}
		}

		private List<State> stack = new ArrayList<State>();
		private State state = new State();
		private int defaultFont = -1;
		/** \'hh bytes waiting to be decoded together (a double-byte character is two of them) */
		private java.io.ByteArrayOutputStream pendingBytes = new java.io.ByteArrayOutputStream();
		/** text of the font table entry being read */
		private StringBuilder fontName = new StringBuilder();
		private int fontEntryIndex = -1;
		/** components of the colour table entry being read (-1 = not given) */
		private int red = -1, green = -1, blue = -1;
		private int skipCharacters = 0;

		RtfReader(String rtf) {
			this.rtf = rtf;
		}

		void read() {
			while (pos < rtf.length()) {
				char c = rtf.charAt(pos);
				if (c == '{') {
					flushBytes();
					stack.add(state);
					state = state.copy();
					pos++;
				} else if (c == '}') {
					flushBytes();
					endGroup();
					pos++;
				} else if (c == '\\') {
					readControl();
				} else if (c == '\r' || c == '\n') {
					pos++;
				} else {
					pos++;
					if (skipCharacters > 0) {
						skipCharacters--;
						continue;
					}
					flushBytes();
					text(String.valueOf(c));
				}
			}
			flushBytes();
		}

		private void endGroup() {
			if (state.destination == 1 && fontEntryIndex >= 0)
				endFontEntry();
			if (!stack.isEmpty())
				state = stack.remove(stack.size() - 1);
		}

		private void readControl() {
			pos++;
			if (pos >= rtf.length())
				return;
			char c = rtf.charAt(pos);
			if (c == '\'') {
				// \'hh: one byte of the code page
				if (pos + 2 < rtf.length()) {
					try {
						int value = Integer.parseInt(rtf.substring(pos + 1, pos + 3), 16);
						pos += 3;
						if (skipCharacters > 0) {
							skipCharacters--;
							return;
						}
						pendingBytes.write(value);
						return;
					} catch (NumberFormatException e) {
					}
				}
				pos++;
				return;
			}
			if (!Character.isLetter(c)) {
				pos++;
				flushBytes();
				if (c == '*') {
					state.destination = 3;
				} else if (c == '\\' || c == '{' || c == '}') {
					text(String.valueOf(c));
				} else if (c == '~') {
					text("\u00a0");
				} else if (c == '_') {
					text("-");
				} else if (c == '\r' || c == '\n') {
					paragraph();
				}
				return;
			}
			int start = pos;
			while (pos < rtf.length() && Character.isLetter(rtf.charAt(pos)))
				pos++;
			String word = rtf.substring(start, pos);
			Integer parameter = null;
			int numberStart = pos;
			if (pos < rtf.length() && (rtf.charAt(pos) == '-' || Character.isDigit(rtf.charAt(pos)))) {
				pos++;
				while (pos < rtf.length() && Character.isDigit(rtf.charAt(pos)))
					pos++;
				try {
					parameter = Integer.valueOf(rtf.substring(numberStart, pos));
				} catch (NumberFormatException e) {
					parameter = null;
				}
			}
			// one space ends the control word and belongs to it
			if (pos < rtf.length() && rtf.charAt(pos) == ' ')
				pos++;
			if (!word.equals("u"))
				flushBytes();
			control(word, parameter);
		}

		private void control(String word, Integer parameter) {
			if (word.equals("fonttbl")) {
				state.destination = 1;
			} else if (word.equals("colortbl")) {
				state.destination = 2;
			} else if (word.equals("stylesheet") || word.equals("info") || word.equals("pict") || word.equals("header")
					|| word.equals("footer") || word.equals("object") || word.equals("listtable") || word.equals("themedata")
					|| word.equals("generator") || word.equals("xmlnstbl") || word.equals("latentstyles")) {
				state.destination = 3;
			} else if (word.equals("ansicpg") && parameter != null) {
				charset = charsetOf(parameter.intValue());
			} else if (word.equals("deff") && parameter != null) {
				defaultFont = parameter.intValue();
			} else if (word.equals("f") && parameter != null) {
				if (state.destination == 1) {
					if (fontEntryIndex >= 0)
						endFontEntry();
					fontEntryIndex = parameter.intValue();
					fontName.setLength(0);
				} else {
					state.fontIndex = parameter.intValue();
				}
			} else if (word.equals("fcharset") && parameter != null && state.destination == 1) {
				// the table's characters are read in the code page of the document
			} else if (word.equals("fs") && parameter != null) {
				state.fontSize = parameter.intValue() / 2f;
			} else if (word.equals("cf") && parameter != null) {
				state.colorIndex = parameter.intValue();
			} else if (word.equals("plain")) {
				state.fontSize = DEFAULT_FONT_SIZE;
				state.colorIndex = 0;
				state.fontIndex = -1;
			} else if (word.equals("red") && parameter != null) {
				red = parameter.intValue();
			} else if (word.equals("green") && parameter != null) {
				green = parameter.intValue();
			} else if (word.equals("blue") && parameter != null) {
				blue = parameter.intValue();
			} else if (word.equals("par")) {
				paragraph();
			} else if (word.equals("line")) {
				text("\n");
			} else if (word.equals("tab")) {
				text("\t");
			} else if (word.equals("uc") && parameter != null) {
				state.unicodeSkip = parameter.intValue();
			} else if (word.equals("u") && parameter != null) {
				flushBytes();
				int code = parameter.intValue();
				if (code < 0)
					code += 65536;
				text(String.valueOf((char) code));
				skipCharacters = state.unicodeSkip;
			} else if (word.equals("bin") && parameter != null) {
				pos += Math.max(0, parameter.intValue());
			} else if (word.equals("emdash")) {
				text("\u2014");
			} else if (word.equals("endash")) {
				text("\u2013");
			} else if (word.equals("bullet")) {
				text("\u2022");
			} else if (word.equals("lquote")) {
				text("\u2018");
			} else if (word.equals("rquote")) {
				text("\u2019");
			} else if (word.equals("ldblquote")) {
				text("\u201c");
			} else if (word.equals("rdblquote")) {
				text("\u201d");
			}
		}

		private void text(String text) {
			if (skipCharacters > 0 && text.length() == 1) {
				skipCharacters--;
				return;
			}
			switch (state.destination) {
			case 0:
				int color = DEFAULT_FONT_COLOR;
				if (state.colorIndex > 0 && state.colorIndex < colorTable.size())
					color = colorTable.get(state.colorIndex);
				int fontIndex = state.fontIndex >= 0 ? state.fontIndex : defaultFont;
				String family = fontTable.containsKey(fontIndex) ? fontTable.get(fontIndex) : "";
				appendText(text, state.fontSize, color, family);
				break;
			case 1:
				fontName.append(text);
				break;
			case 2:
				// ";" ends a colour; one without components is the default colour
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == ';') {
						if (red < 0 && green < 0 && blue < 0)
							colorTable.add(DEFAULT_FONT_COLOR);
						else
							colorTable.add(Color.rgb(Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0)));
						red = green = blue = -1;
					}
				}
				break;
			default:
				break;
			}
		}

		private void endFontEntry() {
			String name = fontName.toString().trim();
			if (name.endsWith(";"))
				name = name.substring(0, name.length() - 1).trim();
			fontTable.put(fontEntryIndex, name);
			fontEntryIndex = -1;
			fontName.setLength(0);
		}

		private void paragraph() {
			if (state.destination != 0)
				return;
			if (paragraphs.isEmpty())
				newParagraph("");
			int fontIndex = state.fontIndex >= 0 ? state.fontIndex : defaultFont;
			newParagraph(fontTable.containsKey(fontIndex) ? fontTable.get(fontIndex) : "");
		}

		private void flushBytes() {
			if (pendingBytes.size() == 0)
				return;
			byte[] bytes = pendingBytes.toByteArray();
			pendingBytes.reset();
			Charset cs = (charset != null) ? charset : Charset.forName("windows-1252");
			String text = new String(bytes, cs);
			for (int i = 0; i < text.length(); i++)
				text(String.valueOf(text.charAt(i)));
		}

		private Charset charsetOf(int codePage) {
			String[] names;
			if (codePage == 950)
				names = new String[] { "MS950", "x-windows-950", "Big5" };
			else if (codePage == 936)
				names = new String[] { "GBK", "MS936", "x-mswin-936" };
			else if (codePage == 65001)
				names = new String[] { "UTF-8" };
			else
				names = new String[] { "windows-" + codePage, "MS" + codePage, "Cp" + codePage, "x-windows-" + codePage };
			for (String name : names) {
				try {
					if (Charset.isSupported(name))
						return Charset.forName(name);
				} catch (Exception e) {
				}
			}
			return null;
		}
	}
	//#endregion
}
