package jalsanor.hamastars.ebook.GoEzB.Controller;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;

/**
 * 嵌入物件控制：reads the attributes of an embedded object of a board (ImageSection, while it
 * builds a page) and has it show its pictures by its kind:
 * <ul>
 * <li>Wellero.AddIns.Whiteboard.InteractiveBoardStyle.PictureObjectFormatter: one picture, the
 * first of XFileNameList;</li>
 * <li>...PictureScrollObjectFormatter: XFileNameList as a strip, Orientation "vertical" or not;</li>
 * <li>...SlideShowObjectFormatter: XFileNameList as a slide show, a picture every
 * AutoplayInterval milliseconds (3000 when not given), round again with Looping "1" (the default)
 * - the attributes of the page's own slide shows;</li>
 * <li>...RotationObjectFormatter: XFileNameList as a thing turned by dragging, Looping as
 * above.</li>
 * </ul>
 * The pictures are those of XFileNameList, or XFileName for an object without a list.
 */
public class EmbeddedObjectController {
	private static final String DEV = "EmbeddedObjectController";

	private static final String TYPE_PREFIX = "Wellero.AddIns.Whiteboard.InteractiveBoardStyle.";

	private Context context;

	public EmbeddedObjectController(Context context) {
		this.context = context;
	}

	public void loadEmbeddedObjectyXML(EmbeddedObject embeddedObject) {
		HashMap<String, Object> attribute = embeddedObject.getAttribute();
		Object formatterType = attribute.get("FormatterType");
		String type = (formatterType == null) ? "" : formatterType.toString();
		// The prefix is optional, so bare names like "SlideShowObjectFormatter" also match.
		if (type.startsWith(TYPE_PREFIX))
			type = type.substring(TYPE_PREFIX.length());
		List<String> names = getPictureNames(attribute);
		// A missing Looping means looping. Otherwise only "1" or "true" (any case) count as true.
		boolean looping = attribute.get("Looping") == null || isTrue(attribute.get("Looping"));
		Log.d(DEV, "loadEmbeddedObjectyXML " + type + " pictures=" + names.size());

		if (type.equals("PictureScrollObjectFormatter")) {
			Object orientation = attribute.get("Orientation");
			embeddedObject.showPictureScroll(names, orientation != null && orientation.toString().equalsIgnoreCase("vertical"));
		} else if (type.equals("SlideShowObjectFormatter")) {
			// "2500.0" gives 2500. A missing or unreadable value gives 3000.
			embeddedObject.showSlideShow(names, parseInt(attribute.get("AutoplayInterval"), 3000), looping);
		} else if (type.equals("RotationObjectFormatter")) {
			embeddedObject.showRotation(names, looping);
		} else {
			// An unknown or missing FormatterType is shown as a single picture.
			embeddedObject.showPicture(names);
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> getPictureNames(HashMap<String, Object> attribute) {
		List<String> names = new ArrayList<String>();
		Object list = attribute.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<Object>) list) {
				// Entries without an XFileName, or with an empty one, are skipped.
				if (item instanceof HashMap && ((HashMap<String, Object>) item).get("XFileName") != null) {
					String name = ((HashMap<String, Object>) item).get("XFileName").toString();
					if (name.length() > 0)
						names.add(name);
				}
			}
		}
		// XFileName is used only when the list yields no name at all.
		if (names.isEmpty() && attribute.get("XFileName") != null && attribute.get("XFileName").toString().length() > 0)
			names.add(attribute.get("XFileName").toString());
		return names;
	}

	private boolean isTrue(Object value) {
		String s = value.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	private int parseInt(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
