package jalsanor.hamastars.ebook.GoEzB.Controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.IndexXmlPaser;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 書本索引產生器：writes the book index (&lt;book&gt;/index.dat) of a book made or edited in the
 * app, in the format that Loader.IndexXmlPaser reads (see there): the Book element with the
 * book's attributes and design size, the optional PDF, the watermarks, one Thumbnail per page and
 * the ProcedureSliceList. Every attribute map of a page is written as it is, so what the parser
 * read comes back the same; inside an object, a list of maps (XFileNameList) becomes a child
 * element with one element per map, and point lists are written as the note files write them.
 *
 * While writing, the resource files the book uses (page pictures, narration, the files of its
 * objects) are registered in GlobalSetting.resDictionary (name without extension to name), which
 * is what the book export keeps (Controller.startExportBook).
 *
 * New pages (createProcedureSlice) are plain picture pages: the editor's page pictures TitlePage,
 * InnerPage, EndPage and HomePage of the book's resources.
 */
public class IndexCreator {
	private static final String DEV = "IndexCreator";

	/** page kinds of createProcedureSlice */
	public static final int PAGE_TITLE = 0;
	public static final int PAGE_INNER = 1;
	public static final int PAGE_END = 2;
	public static final int PAGE_HOME = 3;

	/** design size of a new book: a 3:4 page */
	private static final int NEW_BOOK_WIDTH = 768;
	private static final int NEW_BOOK_HEIGHT = 1024;

	/** thumbnail width (its height follows the page) */
	private static final int THUMBNAIL_WIDTH = 240;

	private static final String GENERAL_SLICE = "Wellero.Project.GeneralProcedureSliceFormatter";
	private static final String IMAGE_SECTION = "Wellero.AddIns.Motherboard.ImageSectionObjectFormatter";

	/** thumbnails when no book is open (a new book) */
	private static HashMap<String, String> newBookThumbnail = new HashMap<String, String>();

	/**
	 * A new plain page for a book of the given design size, at the given place; type is PAGE_TITLE,
	 * PAGE_INNER, PAGE_END or PAGE_HOME, its picture.
	 */
	public static GeneralProcedureSlice createProcedureSlice(Context context, int index, int width, int height, int type) {
		GeneralProcedureSlice slice = new GeneralProcedureSlice(context);
		slice.FormatterType = GENERAL_SLICE;
		slice.procdureSliceType = GENERAL_SLICE;
		slice.sliceIndex = index;
		slice.sliceIdentifier = UUID.randomUUID().toString();
		// The thumbnail key is the page's identifier, so a new page's thumbnail and SliceThumbnail
		// match from the start.
		slice.sliceThumbnail = slice.sliceIdentifier;
		slice.Description = "";

		// The editor's boards are 2 pixels larger on each side; MotherBoard takes them off.
		slice.motherboardDictionary.put("Bounds.Location.X", "2");
		slice.motherboardDictionary.put("Bounds.Location.Y", "2");
		slice.motherboardDictionary.put("Bounds.Size.Width", String.valueOf(width));
		slice.motherboardDictionary.put("Bounds.Size.Height", String.valueOf(height));

		slice.sectionDictionary.put("FormatterType", IMAGE_SECTION);
		slice.sectionDictionary.put("ImageFileName", getPagePicture(type));
		slice.sectionDictionary.put("Bounds.Location.X", "0");
		slice.sectionDictionary.put("Bounds.Location.Y", "0");
		slice.sectionDictionary.put("InitialTargetSize.Width", String.valueOf(width));
		slice.sectionDictionary.put("InitialTargetSize.Height", String.valueOf(height));

		addThumbnailFromPicture(slice);
		return slice;
	}

	/**
	 * The thumbnail of a page from its picture (ImageFileName of its section), when the picture
	 * can be read.
	 */
	private static void addThumbnailFromPicture(GeneralProcedureSlice slice) {
		if (Main.loader == null || slice.sectionDictionary == null || slice.sectionDictionary.get("ImageFileName") == null)
			return;
		String name = slice.sectionDictionary.get("ImageFileName").toString();
		if (name.equals(""))
			return;
		// A missing or unreadable size reads as 0, and then the picture is loaded at full size and
		// scaled in addToThumbnail.
		int width = parseInt(slice.sectionDictionary.get("InitialTargetSize.Width"));
		int height = parseInt(slice.sectionDictionary.get("InitialTargetSize.Height"));
		// The picture is loaded at thumbnail size with the page's shape, e.g. 768 x 1024 gives 240
		// x 320. Math.max keeps a very wide page at least 1 pixel high.
		Bitmap picture = (width > 0 && height > 0) ? Main.loader.LoadImage(name, THUMBNAIL_WIDTH, Math.max(1, THUMBNAIL_WIDTH * height / width))
				: Main.loader.LoadImage(name);
		if (picture != null) {
			addToThumbnail(slice, picture);
			picture.recycle();
		}
	}

	private static int parseInt(Object value) {
		if (value == null)
			return 0;
		try {
			// Read through double so "1024.0" gives 1024. Text that is not a number gives 0
			// instead of throwing.
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String getPagePicture(int type) {
		switch (type) {
		case PAGE_TITLE:
			return "TitlePage.jpg";
		case PAGE_END:
			return "EndPage.jpg";
		case PAGE_HOME:
			return "HomePage.jpg";
		default:
			return "InnerPage.jpg";
		}
	}

	/**
	 * The page's picture as its thumbnail (the page menus read it by the page's SliceThumbnail,
	 * which a page without one gets now). A null picture leaves the thumbnail as it is.
	 */
	public static void addToThumbnail(GeneralProcedureSlice slice, Bitmap picture) {
		if (slice == null || picture == null || picture.isRecycled() || picture.getWidth() <= 0 || picture.getHeight() <= 0)
			return;
		// A page without a key gets its identifier as the key, or a new UUID when it has no
		// identifier either.
		if (slice.sliceThumbnail == null || slice.sliceThumbnail.equals("")) {
			slice.sliceThumbnail = (slice.sliceIdentifier != null && !slice.sliceIdentifier.equals("")) ? slice.sliceIdentifier
					: UUID.randomUUID().toString();
		}
		// The height follows the picture's shape, e.g. 1536 x 2048 gives 240 x 320.
		int height = Math.max(1, THUMBNAIL_WIDTH * picture.getHeight() / picture.getWidth());
		Bitmap thumbnail = Bitmap.createScaledBitmap(picture, THUMBNAIL_WIDTH, height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, out);
		// createScaledBitmap can return the picture itself when it is already that size, and the
		// caller's picture must not be recycled here.
		if (thumbnail != picture)
			thumbnail.recycle();
		getThumbnail().put(slice.sliceThumbnail, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
	}

	/**
	 * The thumbnails of the open book (the map its page menus show), or of the new book.
	 */
	private static HashMap<String, String> getThumbnail() {
		if (Main.main != null && Main.main.indexXmlPaser != null && Main.main.indexXmlPaser.getThumbnail() != null)
			return Main.main.indexXmlPaser.getThumbnail();
		return newBookThumbnail;
	}

	/**
	 * Writes index.dat of the book in Config.getTargetDirectoryPath(): the pages given, with the
	 * book data of the open book; or, for null, a new empty book (title page, one inner page, end
	 * page) named by GlobalSetting.newBookName / newBookAuthor / newBookPurpose /
	 * newBookIntroduction.
	 */
	public static void saveIndexXML(ArrayList<GeneralProcedureSlice> procedureSliceList) {
		String bookPath = Config.getTargetDirectoryPath();
		HashMap<String, Object> book = new HashMap<String, Object>();
		HashMap<String, Object> pdfDictionary = null;
		HashMap<String, String> watermarks = null;
		List<GeneralProcedureSlice> slices;

		if (procedureSliceList == null) {
			// Cleared before the pages are made, so no thumbnail of an earlier new book remains.
			newBookThumbnail = new HashMap<String, String>();
			slices = new ArrayList<GeneralProcedureSlice>();
			Context context = GlobalSetting.currentActivity;
			slices.add(createProcedureSlice(context, 0, NEW_BOOK_WIDTH, NEW_BOOK_HEIGHT, PAGE_TITLE));
			slices.add(createProcedureSlice(context, 1, NEW_BOOK_WIDTH, NEW_BOOK_HEIGHT, PAGE_INNER));
			slices.add(createProcedureSlice(context, 2, NEW_BOOK_WIDTH, NEW_BOOK_HEIGHT, PAGE_END));
			book.put("BookName", GlobalSetting.newBookName);
			book.put("Author", GlobalSetting.newBookAuthor);
			book.put("Purpose", GlobalSetting.newBookPurpose);
			book.put("Introduction", GlobalSetting.newBookIntroduction);
			book.put("IsBookMark", "false");
			book.put("Width", String.valueOf(NEW_BOOK_WIDTH));
			book.put("Height", String.valueOf(NEW_BOOK_HEIGHT));
		} else {
			slices = procedureSliceList;
			// The book data come from the book as the reader read it; without a reader, from the
			// index that is there.
			IndexXmlPaser bookIndex = (Main.main != null) ? Main.main.indexXmlPaser : null;
			if (bookIndex == null)
				bookIndex = readIndex(bookPath);
			if (bookIndex != null) {
				if (bookIndex.getBookDictionary() != null)
					book.putAll(bookIndex.getBookDictionary());
				pdfDictionary = bookIndex.getPdfDictionary();
				watermarks = bookIndex.getWatermarkImageHashMap();
				// Without a reader, getThumbnail returns newBookThumbnail. The thumbnails of the
				// index on disk are merged into it, and ones made in this session take precedence.
				if (Main.main == null || Main.main.indexXmlPaser == null) {
					for (Map.Entry<String, String> entry : bookIndex.getThumbnail().entrySet()) {
						if (!newBookThumbnail.containsKey(entry.getKey()))
							newBookThumbnail.put(entry.getKey(), entry.getValue());
					}
				}
			}
			// When the board's size is known, it replaces the design size read from the index.
			if (Main.motherBoardWidth > 0 && Main.motherBoardHeight > 0) {
				book.put("Width", String.valueOf(Main.motherBoardWidth));
				book.put("Height", String.valueOf(Main.motherBoardHeight));
			}
		}

		File indexFile = new File(bookPath + File.separator + "index.dat");
		// The XML goes to a temporary file first. If writing fails, index.dat stays as it was.
		File tempFile = new File(bookPath + File.separator + "index.dat.tmp");
		Writer writer = null;
		try {
			// Missing folders are made first; otherwise FileOutputStream fails for a new book.
			if (indexFile.getParentFile() != null && !indexFile.getParentFile().exists())
				indexFile.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "Book");
			writeAttributes(serializer, book);
			if (pdfDictionary != null) {
				serializer.startTag("", "PdfDictionary");
				writeAttributes(serializer, pdfDictionary);
				serializer.endTag("", "PdfDictionary");
				registerResource(pdfDictionary.get("File"));
			}
			if (watermarks != null) {
				// The TreeMap orders the watermarks by name, so repeated saves write the same
				// order.
				for (Map.Entry<String, String> watermark : new TreeMap<String, String>(watermarks).entrySet())
					writeText(serializer, "WatermarkImage", watermark.getKey(), watermark.getValue());
			}
			HashMap<String, String> thumbnail = (procedureSliceList == null) ? newBookThumbnail : getThumbnail();
			// A new book's pages already got thumbnails in createProcedureSlice. Given pages that
			// have none are filled in here, before the Thumbnail elements are written.
			if (procedureSliceList != null) {
				// pages that have no thumbnail yet (new pages) get one from their picture
				for (GeneralProcedureSlice slice : slices) {
					if (slice.sliceThumbnail == null || !thumbnail.containsKey(slice.sliceThumbnail))
						addThumbnailFromPicture(slice);
				}
			}
			for (GeneralProcedureSlice slice : slices) {
				// A page whose key has no thumbnail in the map gets no Thumbnail element.
				if (slice.sliceThumbnail != null && thumbnail.containsKey(slice.sliceThumbnail))
					writeText(serializer, "Thumbnail", slice.sliceThumbnail, thumbnail.get(slice.sliceThumbnail));
			}

			serializer.startTag("", "ProcedureSliceList");
			for (GeneralProcedureSlice slice : slices)
				writeSlice(serializer, slice);
			serializer.endTag("", "ProcedureSliceList");

			serializer.endTag("", "Book");
			serializer.endDocument();
			// Closed before the rename so all the text is in the file. It is set to null so that
			// finally does not close it again.
			writer.close();
			writer = null;

			// renameTo need not overwrite an existing file, so the old index is deleted first.
			if (indexFile.exists() && !indexFile.delete())
				Log.e(DEV, "saveIndexXML cannot replace " + indexFile);
			if (!tempFile.renameTo(indexFile))
				Log.e(DEV, "saveIndexXML cannot write " + indexFile);
			Log.d(DEV, "saveIndexXML pages=" + slices.size() + " " + indexFile);
		} catch (Exception e) {
			// Any failure is only logged. The temporary file is removed, and the caller is not
			// told.
			Log.e(DEV, "saveIndexXML " + e.toString());
			if (tempFile.exists())
				tempFile.delete();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The index that is in the book folder, or null.
	 */
	private static IndexXmlPaser readIndex(String bookPath) {
		File indexFile = new File(bookPath + File.separator + "index.dat");
		if (!indexFile.isFile())
			return null;
		try {
			// The same parser as the reader's, so the book data read here have the reader's keys.
			IndexXmlPaser paser = new IndexXmlPaser(GlobalSetting.currentActivity);
			SAXParserFactory.newInstance().newSAXParser().parse(indexFile, paser);
			return paser;
		} catch (Exception e) {
			Log.e(DEV, "readIndex " + e.toString());
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void writeSlice(XmlSerializer serializer, GeneralProcedureSlice slice) throws Exception {
		serializer.startTag("", "ProcedureSlice");
		attribute(serializer, "FormatterType", slice.FormatterType);
		attribute(serializer, "SliceIdentifier", slice.sliceIdentifier);
		attribute(serializer, "SliceThumbnail", slice.sliceThumbnail);
		// Swipe flags are written as "1" and "0".
		attribute(serializer, "SwipeToNextSliceEnable", slice.SwipeToNextSliceEnable ? "1" : "0");
		attribute(serializer, "SwipeToPrevSliceEnable", slice.SwipeToPrevSliceEnable ? "1" : "0");
		attribute(serializer, "CanDrawTenLine", slice.CanDrawTenLine);
		attribute(serializer, "CanDrawCrossLine", slice.CanDrawCrossLine);
		attribute(serializer, "IntervalSecond", String.valueOf(slice.intervalSecond));
		attribute(serializer, "PlayBackgroundMusic", String.valueOf(slice.PlayBackgroundMusic));
		attribute(serializer, "BackgroundMusicVolume", String.valueOf(slice.BackgroundMusicVolume));
		attribute(serializer, "AudioFileName", slice.audioFileName);
		attribute(serializer, "Record", String.valueOf(slice.record));
		registerResource(slice.audioFileName);

		if (slice.Description != null && !slice.Description.equals("")) {
			serializer.startTag("", "Description");
			serializer.text(slice.Description);
			serializer.endTag("", "Description");
		}

		if (slice.motherboardDictionary != null) {
			serializer.startTag("", "MotherBoard");
			writeAttributes(serializer, slice.motherboardDictionary);
			serializer.endTag("", "MotherBoard");
		}
		if (slice.sectionDictionary != null) {
			serializer.startTag("", "Section");
			writeAttributes(serializer, slice.sectionDictionary);
			serializer.endTag("", "Section");
			registerObjectResources(slice.sectionDictionary);
		}

		// Both object lists are always written, even when empty. The group list below is written
		// only when it has entries.
		serializer.startTag("", "WhiteboardObjectList");
		if (slice.whiteboardObjectDictionaryArray != null) {
			for (HashMap<String, Object> object : slice.whiteboardObjectDictionaryArray)
				writeObject(serializer, "WhiteboardObject", object);
		}
		serializer.endTag("", "WhiteboardObjectList");

		serializer.startTag("", "InteractionObjectList");
		if (slice.interactionObjectDictionaryArray != null) {
			for (HashMap<String, Object> object : slice.interactionObjectDictionaryArray)
				writeObject(serializer, "InteractionObject", object);
		}
		serializer.endTag("", "InteractionObjectList");

		if (slice.interactionObjectGroupList != null && !slice.interactionObjectGroupList.isEmpty()) {
			serializer.startTag("", "InteractionObjectGroupList");
			for (Object group : slice.interactionObjectGroupList) {
				// Entries that are not maps are skipped.
				if (!(group instanceof HashMap))
					continue;
				serializer.startTag("", "InteractionObjectGroup");
				writeAttributes(serializer, (HashMap<String, Object>) group);
				serializer.endTag("", "InteractionObjectGroup");
			}
			serializer.endTag("", "InteractionObjectGroupList");
		}

		if (slice.animationGroup != null) {
			serializer.startTag("", "AnimationGroup");
			for (AnimationSet animationSet : slice.animationGroup.animationSetArray) {
				serializer.startTag("", "AnimationSet");
				writeAttributes(serializer, animationSet.attributes);
				for (AnimationList animationList : animationSet.animationListArray) {
					serializer.startTag("", "AnimationList");
					writeAttributes(serializer, animationList.attributes);
					serializer.endTag("", "AnimationList");
				}
				serializer.endTag("", "AnimationSet");
			}
			serializer.endTag("", "AnimationGroup");
		}
		serializer.endTag("", "ProcedureSlice");
	}

	/**
	 * A whiteboard or interaction object: its plain values as attributes, then its lists as child
	 * elements.
	 */
	@SuppressWarnings("unchecked")
	private static void writeObject(XmlSerializer serializer, String name, HashMap<String, Object> object) throws Exception {
		serializer.startTag("", name);
		writeAttributes(serializer, object);
		// writeAttributes skipped the lists and arrays. Here they become child elements, again in
		// key order. An int[] under any key but Points, or a map value, is not written at all.
		for (String key : new TreeMap<String, Object>(object).keySet()) {
			Object value = object.get(key);
			if (value instanceof int[] && key.equals("Points")) {
				writePoints(serializer, "Points", (int[]) value);
			} else if (value instanceof List && key.equals("StickyDraw.IntegerPathList")) {
				serializer.startTag("", key);
				for (Object path : (List<Object>) value) {
					if (path instanceof int[])
						writePoints(serializer, "IntegerPath", (int[]) path);
				}
				serializer.endTag("", key);
			} else if (value instanceof List) {
				// XFileNameList holds XFileName elements, and so on
				String itemName = key.endsWith("List") && key.length() > 4 ? key.substring(0, key.length() - 4) : "Item";
				serializer.startTag("", key);
				for (Object item : (List<Object>) value) {
					if (!(item instanceof Map))
						continue;
					serializer.startTag("", itemName);
					writeAttributes(serializer, (Map<String, Object>) item);
					serializer.endTag("", itemName);
				}
				serializer.endTag("", key);
			}
		}
		serializer.endTag("", name);
		// Resources are registered after the object is written; a failed write throws before this
		// point.
		registerObjectResources(object);
	}

	private static void writePoints(XmlSerializer serializer, String name, int[] points) throws Exception {
		serializer.startTag("", name);
		// Values are taken as x,y pairs. An odd last value is dropped, e.g. {10,20,30} gives one
		// Point (10,20).
		for (int i = 0; i + 1 < points.length; i += 2) {
			serializer.startTag("", "Point");
			serializer.attribute("", "X", String.valueOf(points[i]));
			serializer.attribute("", "Y", String.valueOf(points[i + 1]));
			serializer.endTag("", "Point");
		}
		serializer.endTag("", name);
	}

	/**
	 * The plain values of a map, in the order of their names; lists, arrays and maps are left to
	 * the caller, and so are the objects' run-time keys (State, Save).
	 */
	private static void writeAttributes(XmlSerializer serializer, Map<String, Object> map) throws Exception {
		if (map == null)
			return;
		// The TreeMap sorts the attributes by name, so the output order does not depend on the
		// HashMap.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(map).entrySet()) {
			Object value = entry.getValue();
			String key = entry.getKey();
			// Null values are left out. State and Save are run-time keys and are never saved.
			if (value == null || value instanceof List || value instanceof Map || value.getClass().isArray()
					|| key.equals("State") || key.equals("Save"))
				continue;
			attribute(serializer, key, value.toString());
		}
	}

	private static void attribute(XmlSerializer serializer, String name, String value) throws Exception {
		// A null value leaves the attribute out, so the parser sees it as missing rather than as
		// "null".
		if (value != null)
			serializer.attribute("", name, value);
	}

	private static void writeText(XmlSerializer serializer, String element, String name, String text) throws Exception {
		serializer.startTag("", element);
		serializer.attribute("", "Name", name);
		// A null text is written as an empty element.
		serializer.text(text == null ? "" : text);
		serializer.endTag("", element);
	}

	/**
	 * The files an object or a section names: its picture, video, Flash file, board picture, and
	 * the pictures of its list.
	 */
	@SuppressWarnings("unchecked")
	private static void registerObjectResources(Map<String, Object> object) {
		// The keys are spelled as the object maps name them.
		String[] keys = { "ImageFileName", "OrigianlImageFileName", "XFileName", "VideoFileName", "SwfFileName", "FileName", "AudioFileName" };
		for (String key : keys)
			registerResource(object.get(key));
		Object list = object.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<Object>) list) {
				if (item instanceof Map)
					registerResource(((Map<String, Object>) item).get("XFileName"));
			}
		}
	}

	/**
	 * resDictionary: the name without its extension to the name, e.g. "page1" to "page1.jpg".
	 */
	private static void registerResource(Object name) {
		if (name == null)
			return;
		String fileName = name.toString().trim();
		// Any folder is dropped: "res/page1.jpg" registers "page1" to "page1.jpg".
		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		// Names without an extension, or starting with a dot (".jpg"), are not registered. When
		// two files share a base name, the later one wins.
		if (dot <= 0)
			return;
		GlobalSetting.resDictionary.put(fileName.substring(0, dot), fileName);
	}
}
