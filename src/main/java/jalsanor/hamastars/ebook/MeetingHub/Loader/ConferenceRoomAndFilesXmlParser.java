package jalsanor.hamastars.ebook.MeetingHub.Loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.ElementTextParser;

/**
 * SAX handler for the answer of the meeting-room file list service
 * (WebService/GetFileListService.asmx, GetListByString): the room and the files published in it.
 * <pre>
 * &lt;ConferenceRoom&gt;
 *   &lt;RoomInfo RoomID="12" RoomName="Board meeting" WaterMarkAlpha="0.3"/&gt;
 *   &lt;FileList&gt;
 *     &lt;File eBookUrl="http://host/files/agenda.apa" Version="3" AttachName="Agenda"/&gt;
 *   &lt;/FileList&gt;
 * &lt;/ConferenceRoom&gt;
 * </pre>
 * The attributes of RoomInfo and the text of its child elements fill roomInfo; RoomName is the
 * room's name (the local books of the room carry it). Every File element gives one map of its
 * attributes and child element texts; eBookUrl (the archive to download, absolute or relative
 * to Config.HOST_URL) and Version are the keys the version check reads.
 */
public class ConferenceRoomAndFilesXmlParser extends ElementTextParser {
	String DEV = "ConferenceRoomAndFilesXmlParser";
	private Context context;

	public String RoomName = null;
	public HashMap<String, Object> roomInfo = new HashMap<String, Object>();
	private ArrayList<HashMap<String, Object>> conferenceFilesList = new ArrayList<HashMap<String, Object>>();

	/** map being filled: roomInfo inside RoomInfo, the current file inside File, else null */
	private HashMap<String, Object> currentMap = null;

	public ConferenceRoomAndFilesXmlParser(Context context) {
		this.context = context;
	}

	@Override
	public void startDocument() throws SAXException {
		// The parser can be reused. New objects replace the results of an earlier parse, and maps
		// already handed out keep the old data.
		RoomName = null;
		roomInfo = new HashMap<String, Object>();
		conferenceFilesList = new ArrayList<HashMap<String, Object>>();
		currentMap = null;
		currentKey = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("RoomInfo")) {
			// Child element texts of RoomInfo go into the same map as its attributes.
			currentMap = roomInfo;
			putAttributes(currentMap, atts);
		} else if (qName.equals("File")) {
			currentMap = new HashMap<String, Object>();
			putAttributes(currentMap, atts);
			// The map is added when the File element opens, so the list keeps the order of the
			// answer. Its child texts are put in afterwards.
			conferenceFilesList.add(currentMap);
		} else if (currentMap != null && currentKey == null) {
			readText(qName);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String text;
		if (qName.equals("RoomInfo") || qName.equals("File")) {
			// currentKey is also cleared so that a child text left open does not carry into the
			// next file.
			currentMap = null;
			currentKey = null;
		} else if ((text = textEndedBy(qName)) != null) {
			// A child element with the same name as an attribute replaces the attribute's value.
			currentMap.put(qName, text);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// RoomName may come from an attribute or a child element; it stays null when the room
		// gives neither.
		if (roomInfo.containsKey("RoomName"))
			RoomName = roomInfo.get("RoomName").toString();
		Log.d(DEV, "room " + RoomName + " has " + conferenceFilesList.size() + " files");
	}

	private void putAttributes(HashMap<String, Object> map, Attributes atts) {
		for (int i = 0; i < atts.getLength(); i++) {
			// Keys are the qualified names; a repeated name keeps its last value.
			map.put(atts.getQName(i), atts.getValue(i));
		}
	}

	/**
	 * Opacity (0 to 1) of the meeting watermark on the pages. A room that gives none, or gives no
	 * number, keeps the value saved on the device (0.25 when there is none).
	 */
	public float getWaterMarkAlpha() {
		SharedPreferences preferences = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// The saved value is read on each call; the room's value is never saved.
		float alpha = preferences.getFloat("WaterMarkAlpha", 0.25F);
		if (roomInfo.containsKey("WaterMarkAlpha")) {
			try {
				float roomAlpha = Float.parseFloat(roomInfo.get("WaterMarkAlpha").toString().trim());
				// "NaN" parses but fails both comparisons, so it is logged as out of range.
				if (roomAlpha >= 0 && roomAlpha <= 1)
					alpha = roomAlpha;
				else
					Log.e(DEV, "WaterMarkAlpha out of range: " + roomAlpha);
			} catch (NumberFormatException e) {
				Log.e(DEV, "WaterMarkAlpha is not a number: " + roomInfo.get("WaterMarkAlpha"));
			}
		}
		return alpha;
	}

	/** The files of the room in the order of the answer. */
	public ArrayList<HashMap<String, Object>> getConferenceFilesList() {
		return conferenceFilesList;
	}
}
