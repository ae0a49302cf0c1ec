package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.MotherBoard.ExamProcedureSlice.ExamProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.InteractiveProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MouseDragDropProcedureSlice;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;

/**
 * SAX handler of the book index (index.dat): builds the page list and the book data around it.
 *
 * Every element's attributes are copied verbatim into a HashMap, so the keys are the ones the
 * pages read (Bounds.Location.X, InitialTargetSize.Width, FormatterType, Identifier, ...):
 * <pre>
 * &lt;Book BookName Author Purpose Introduction IsBookMark Width Height IsPatch EditorVersion
 *       ExamTimeSeconds&gt;                          ExamTimeSeconds optional: seconds of a timed exam (InitialLayoutView)
 *  &lt;PdfDictionary File="x.pdf"/&gt;                         optional, a PDF under the pages
 *  &lt;WatermarkImage Name="..."&gt;Base64&lt;/WatermarkImage&gt;     optional, any number
 *  &lt;Thumbnail Name="..."&gt;Base64&lt;/Thumbnail&gt;               one per SliceThumbnail name
 *  &lt;ProcedureSliceList&gt;
 *   &lt;ProcedureSlice FormatterType SliceIdentifier SliceThumbnail Description
 *                   SwipeToNextSliceEnable SwipeToPrevSliceEnable CanDrawTenLine CanDrawCrossLine
 *                   IntervalSecond PlayBackgroundMusic BackgroundMusicVolume AudioFileName Record&gt;
 *    &lt;Description&gt;text&lt;/Description&gt;                     optional, instead of the attribute
 *    &lt;MotherBoard Bounds.Location.X Bounds.Location.Y Bounds.Size.Width Bounds.Size.Height/&gt;
 *    &lt;Section FormatterType ImageFileName InitialTargetSize.Width InitialTargetSize.Height .../&gt;
 *    &lt;WhiteboardObjectList&gt;&lt;WhiteboardObject .../&gt;&lt;/WhiteboardObjectList&gt;
 *    &lt;InteractionObjectList&gt;&lt;InteractionObject .../&gt;&lt;/InteractionObjectList&gt;
 *    &lt;InteractionObjectGroupList&gt;&lt;InteractionObjectGroup Name Identifier/&gt;&lt;/InteractionObjectGroupList&gt;
 *    &lt;AnimationGroup&gt;&lt;AnimationSet ...&gt;&lt;AnimationList WhiteboardObjectIdentifier .../&gt;&lt;/AnimationSet&gt;&lt;/AnimationGroup&gt;
 *   &lt;/ProcedureSlice&gt;
 *  &lt;/ProcedureSliceList&gt;
 * &lt;/Book&gt;
 * </pre>
 * Inside a whiteboard or interaction object, a child element starts a list of maps under its own
 * name (for instance XFileNameList), one map per grandchild element.
 */
public class IndexXmlPaser extends DefaultHandler {
	String DEV = "IndexXmlPaser" ;
	private Context activity = null ;

	/** The book asks for a patch before pages after the third can be read. */
	public boolean isPatch = false;

	private List<GeneralProcedureSlice> ProcedureSliceList = new ArrayList<GeneralProcedureSlice>();
	private HashMap<String,Object> bookDictionary = new HashMap<String,Object>();
	private HashMap<String,Object> pdfDictionary = null;
	private HashMap<String,String> thumbnail = new HashMap<String,String>();
	private HashMap<String,String> watermarkImageHashMap = new HashMap<String,String>();
	private String editorVersion = "";
	private int motherBoardWidth = 0;
	private int motherBoardHeight = 0;

	private GeneralProcedureSlice procedureSlice = null;
	private HashMap<String,Object> objectDictionary = null;
	private List<HashMap<String,Object>> objectChildList = null;
	private AnimationGroup animationGroup = null;
	private AnimationSet animationSet = null;
	/**
	 * -1 means that no whiteboard or interaction object is open.
	 */
	private int objectDepth = -1;
	private int depth = 0;

	/** Name of the element whose text is being collected (Thumbnail, WatermarkImage, Description). */
	private String textElement = null;
	private String textName = null;
	private StringBuilder text = null;

	public IndexXmlPaser(Context activity) {
		this.activity = activity;
	}

	/**
	 * 收到起始tag時的callback
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// depth counts open elements, with Book at 1.
		depth++;

		// Elements inside a whiteboard or interaction object become lists of maps.
		if (objectDictionary != null) {
			// For example, a WhiteboardObject at depth 4 has XFileNameList at 5, which starts a
			// list, and each element at 6 becomes one map. Deeper elements are ignored.
			if (depth == objectDepth + 1) {
				objectChildList = new ArrayList<HashMap<String,Object>>();
				objectDictionary.put(qName, objectChildList);
			} else if (depth == objectDepth + 2 && objectChildList != null) {
				objectChildList.add(attributeToHashMap(atts));
			}
			// Nothing inside an object is read as a page element, even a Section or Description.
			return;
		}

		if (qName.equals("Book")) {
			bookDictionary = attributeToHashMap(atts);
			// Only "true" in any case counts here. "1" does not, unlike parseBoolean.
			isPatch = "true".equalsIgnoreCase(atts.getValue("IsPatch"));
			if (atts.getValue("EditorVersion") != null)
				editorVersion = atts.getValue("EditorVersion");
			// Without Width or Height the size stays 0, and endDocument takes it from the first
			// page.
			motherBoardWidth = parseInt(atts.getValue("Width"), 0);
			motherBoardHeight = parseInt(atts.getValue("Height"), 0);
		} else if (qName.equals("PdfDictionary")) {
			pdfDictionary = attributeToHashMap(atts);
		} else if (qName.equals("Thumbnail") || qName.equals("WatermarkImage")
				|| (qName.equals("Description") && procedureSlice != null)) {
			textElement = qName;
			// Name may be null. The text is then collected but not stored.
			textName = atts.getValue("Name");
			// A non-null text turns on collection in characters.
			text = new StringBuilder();
		} else if (qName.equals("ProcedureSlice")) {
			procedureSlice = createProcedureSlice(attributeToHashMap(atts));
		} else if (procedureSlice != null) {
			if (qName.equals("MotherBoard")) {
				procedureSlice.motherboardDictionary = attributeToHashMap(atts);
			} else if (qName.equals("Section")) {
				procedureSlice.sectionDictionary = sectionAttributeToHashMap(atts);
			} else if (qName.equals("WhiteboardObject")) {
				objectDictionary = attributeToHashMap(atts);
				objectDepth = depth;
				procedureSlice.whiteboardObjectDictionaryArray.add(objectDictionary);
			} else if (qName.equals("InteractionObject")) {
				objectDictionary = attributeToHashMap(atts);
				objectDepth = depth;
				procedureSlice.interactionObjectDictionaryArray.add(objectDictionary);
			} else if (qName.equals("InteractionObjectGroup")) {
				procedureSlice.interactionObjectGroupList.add(attributeToHashMap(atts));
			} else if (qName.equals("AnimationGroup")) {
				animationGroup = new AnimationGroup();
				procedureSlice.animationGroup = animationGroup;
			} else if (qName.equals("AnimationSet") && animationGroup != null) {
				animationSet = new AnimationSet(attributeToHashMap(atts));
				animationGroup.animationSetArray.add(animationSet);
			} else if (qName.equals("AnimationList") && animationSet != null) {
				animationSet.animationListArray.add(new AnimationList(attributeToHashMap(atts)));
			}
		}
	}

	/**
	 * 收到結束tag時的callback
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (objectDictionary != null) {
			// depth is lowered on every path before return, so it stays balanced with
			// startElement.
			if (depth == objectDepth) {
				objectDictionary = null;
				objectChildList = null;
				objectDepth = -1;
			} else if (depth == objectDepth + 1) {
				// A grandchild after its list has closed finds objectChildList null and is
				// skipped.
				objectChildList = null;
			}
			depth--;
			return;
		}
		depth--;

		if (textElement != null && qName.equals(textElement)) {
			if (qName.equals("Thumbnail")) {
				if (textName != null)
					thumbnail.put(textName, text.toString().trim());
			} else if (qName.equals("WatermarkImage")) {
				if (textName != null)
					watermarkImageHashMap.put(textName, text.toString().trim());
			} else {
				// Description keeps its whitespace, unlike the trimmed Base64 text, and replaces
				// the Description attribute.
				procedureSlice.Description = text.toString();
			}
			textElement = null;
			textName = null;
			text = null;
		} else if (qName.equals("ProcedureSlice")) {
			// Slices are kept in document order, so sliceIndex, set at creation, equals the
			// slice's position.
			ProcedureSliceList.add(procedureSlice);
			procedureSlice = null;
			// Clearing these keeps a set in a later slice that has no group of its own out of this
			// slice's group.
			animationGroup = null;
			animationSet = null;
		} else if (qName.equals("AnimationSet")) {
			animationSet = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (text != null)
			text.append(ch, start, length);
	}

	/**
	 * Without a book size the design size is the first page's motherboard size.
	 */
	@Override
	public void endDocument() throws SAXException {
		// For example, a Book without Width and Height whose first page has a 1024x768 MotherBoard
		// gets design size 1024x768. Only the first page is looked at.
		if ((motherBoardWidth <= 0 || motherBoardHeight <= 0) && !ProcedureSliceList.isEmpty()) {
			HashMap<String,Object> board = ProcedureSliceList.get(0).motherboardDictionary;
			if (board != null) {
				motherBoardWidth = parseInt(board.get("Bounds.Size.Width"), 0);
				motherBoardHeight = parseInt(board.get("Bounds.Size.Height"), 0);
			}
		}
		Log.d(DEV, "endDocument slices=" + ProcedureSliceList.size() + " size=" + motherBoardWidth + "x" + motherBoardHeight);
	}

	@Override
	public void startDocument() throws SAXException {
		// The slice list and depth start over on each parse, so sliceIndex counts from 0.
		ProcedureSliceList = new ArrayList<GeneralProcedureSlice>();
		depth = 0;
	}

	/**
	 * The slice class follows the slice's FormatterType; a FrameProcedureSlice, which has no
	 * class of its own, is a GeneralProcedureSlice with that type.
	 */
	private GeneralProcedureSlice createProcedureSlice(HashMap<String,Object> attributes) {
		// Without FormatterType the slice takes the general type and the general class.
		String formatterType = getString(attributes, "FormatterType", "Wellero.Project.GeneralProcedureSliceFormatter");
		GeneralProcedureSlice slice;
		if (formatterType.equals("Wellero.Project.InteractiveProcedureSliceFormatter")) {
			slice = new InteractiveProcedureSlice(activity);
		} else if (formatterType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")) {
			slice = new MouseDragDropProcedureSlice(activity);
		} else if (formatterType.equals("Wellero.Project.ExamProcedureSliceFormatter")) {
			slice = new ExamProcedureSlice(activity);
		} else {
			// Every other type, frame included, ends here and keeps its own string in
			// FormatterType.
			slice = new GeneralProcedureSlice(activity);
		}
		slice.FormatterType = formatterType;
		slice.procdureSliceType = formatterType;
		slice.sliceIndex = ProcedureSliceList.size();
		// SliceIdentifier comes first, then Identifier, then the empty string.
		slice.sliceIdentifier = getString(attributes, "SliceIdentifier", getString(attributes, "Identifier", ""));
		slice.sliceThumbnail = getString(attributes, "SliceThumbnail", null);
		slice.Description = getString(attributes, "Description", "");
		// Swiping is on when the attribute is absent. Any value but true or 1 turns it off.
		slice.SwipeToNextSliceEnable = parseBoolean(attributes.get("SwipeToNextSliceEnable"), true);
		slice.SwipeToPrevSliceEnable = parseBoolean(attributes.get("SwipeToPrevSliceEnable"), true);
		slice.CanDrawTenLine = getString(attributes, "CanDrawTenLine", "0");
		slice.CanDrawCrossLine = getString(attributes, "CanDrawCrossLine", "0");
		// When absent or unparsable, the default is the value the slice class already holds.
		slice.intervalSecond = parseInt(attributes.get("IntervalSecond"), slice.intervalSecond);
		slice.PlayBackgroundMusic = parseInt(attributes.get("PlayBackgroundMusic"), 0);
		slice.BackgroundMusicVolume = parseInt(attributes.get("BackgroundMusicVolume"), 100);
		slice.audioFileName = getString(attributes, "AudioFileName", "");
		slice.record = parseInt(attributes.get("Record"), 0);
		return slice;
	}

	/**
	 * 將parser收到的屬性集合轉換成HashMap
	 *
	 * @param atts
	 * @return 屬性集合
	 */
	private HashMap<String,Object> attributeToHashMap(Attributes atts) {
		HashMap<String,Object> hashMap = new HashMap<String,Object>();

		for (int i = 0; i < atts.getLength(); i++) {
			// Keys are the qualified names, and every value stays a String. Callers parse them
			// later.
			hashMap.put(atts.getQName(i), atts.getValue(i));
		}

		return hashMap ;
	}

	/**
	 * ImageSection reads the band of the scroll strip as Integer objects, so those two keys are
	 * stored as numbers.
	 */
	private HashMap<String,Object> sectionAttributeToHashMap(Attributes atts) {
		HashMap<String,Object> hashMap = attributeToHashMap(atts);
		String[] integerKeys = { "ImageLinearLayoutTop", "ImageLinearLayoutHeight" };
		for (String key : integerKeys) {
			if (hashMap.containsKey(key))
				hashMap.put(key, Integer.valueOf(parseInt(hashMap.get(key), 0)));
		}
		return hashMap;
	}

	private String getString(HashMap<String,Object> attributes, String key, String defaultValue) {
		Object value = attributes.get(key);
		return value == null ? defaultValue : value.toString();
	}

	private int parseInt(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			// Parsing as double accepts decimals and truncates toward zero: "12.9" gives 12 and
			// "-3.7" gives -3. Values beyond the int range clamp to its bounds, and "NaN" gives 0.
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private boolean parseBoolean(Object value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		String s = value.toString().trim();
		// A present value other than true or 1, "yes" included, is false.
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	public List<GeneralProcedureSlice> getProcedureSliceList() {
		// The parser's own list is returned, so the caller's changes are seen here.
		return ProcedureSliceList;
	}

	/**
	 * The optional PDF shown under the pages ({File: "x.pdf"}), or null.
	 */
	public HashMap<String,Object> getPdfDictionary() {
		return pdfDictionary;
	}

	/**
	 * The editor string of the book (EditorVersion of the Book element, as the editor wrote it).
	 */
	public String getEditorVersion() {
		return editorVersion;
	}

	/**
	 * Thumbnail name (a slice's SliceThumbnail) to Base64 picture, for the page menus.
	 */
	public HashMap<String,String> getThumbnail() {
		return thumbnail;
	}

	/**
	 * Name to Base64 picture of the book's watermarks (Controller.watermarkImageHashMap).
	 */
	public HashMap<String,String> getWatermarkImageHashMap() {
		return watermarkImageHashMap;
	}

	/**
	 * All attributes of the Book element.
	 */
	public HashMap<String,Object> getBookDictionary() {
		return bookDictionary;
	}

	/**
	 * The design size of a page (Main.motherBoardWidth / motherBoardHeight).
	 */
	public int getMotherBoardWidth() {
		return motherBoardWidth;
	}

	public int getMotherBoardHeight() {
		return motherBoardHeight;
	}
}
