package jalsanor.hamastars.ebook.synchronism.WebService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * 取得會議室列表：asks the app's server which meeting rooms an account may enter (SOAP
 * {HOST_URL}WebService/GetConferenceData.asmx, method GetMeetingsOnLoginByString) and hands the
 * list to a Handler (ServiceManager.syncRoomListHandler).
 *
 * Request: one parameter docString =
 * &lt;UserData&gt;&lt;Account&gt;{account}&lt;/Account&gt;&lt;Device&gt;AndroidPhone|AndroidPad&lt;/Device&gt;&lt;/UserData&gt;
 * (the form of the other "ByString" services of the server).
 * <p>
 * Answer: one string of XML; every Meeting (or Room) element is one room, its attributes and the
 * texts of its child elements are the room's fields:
 * <pre>
 * &lt;MeetingList&gt;
 *   &lt;Meeting RoomID="12" RoomName="Board meeting" BeginTime="2024/05/01 09:00" EndTime="2024/05/01 12:00"
 *            SyncServer_IP="10.0.0.5" SyncServer_port="4502"/&gt;
 * &lt;/MeetingList&gt;
 * </pre>
 * SyncServer_IP and SyncServer_port are the sync server of the room (both or neither). "Error"
 * (the WebService failure answer) or an empty answer give an empty list.
 * <p>
 * The Handler gets a Message whose obj is a HashMap with "context" (the Context given here) and
 * "roomList" (ArrayList&lt;HashMap&lt;String, String&gt;&gt;).
 */
public class GetConferenceData {
	/**
	 * Log tag.
	 */
	static final String DEV = "GetConferenceData";
	private Context context;
	private String url;
	/**
	 * Used unless setMethodName replaces it; LobbyActivity passes its own method name or this same
	 * default.
	 */
	private String methodName = "GetMeetingsOnLoginByString";

	public GetConferenceData(Context context) {
		this.context = context;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Asks for the rooms of the account on a worker thread; the list then goes to handler.
	 */
	public void getMeetingsOnLogin(final String account, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<HashMap<String, String>> roomList = new ArrayList<HashMap<String, String>>();
				// With no url nothing is asked; the empty list still goes through the toast and
				// the Handler below.
				if (url == null || url.equals("")) {
					Log.e(DEV, "getMeetingsOnLogin without url");
				} else {
					String device = (Config.platForm == PlatForm.Phone) ? "AndroidPhone" : "AndroidPad";
					// Only &, < and > are escaped, which is enough for element text. A null
					// account becomes an empty Account element.
					String doc = "<UserData><Account>" + escape(account) + "</Account><Device>" + device + "</Device></UserData>";
					WebService webService = new WebService(url, methodName);
					String answer = webService.getWebServiceReportString("docString", doc);
					Log.d(DEV, "answer=" + answer);
					// A null answer, or one starting with "Error", leaves the list empty.
					if (answer != null && !answer.startsWith("Error"))
						roomList = parseRoomList(answer);
				}

				// the caller may have shown a waiting message; whoever needs one shows it again
				if (context instanceof Activity)
					Utility.showWaitingMessage(context, 0, "", true);
				// This toast is shown whether the list is empty because the answer held no rooms
				// or because the request failed.
				if (roomList.isEmpty() && context != null)
					new ToastMsg(context, Utility.getString("noMeetingRoom", "目前沒有會議"));

				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("context", context);
				result.put("roomList", roomList);
				Message message = new Message();
				message.obj = result;
				// Without a handler the list is dropped, but the toast has already been shown.
				if (handler != null)
					handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 解析會議室列表：the rooms of a MeetingList answer (see the class comment). Also used for the
	 * room list the sync server answers to GetRoomInfoWithAccount, which has the same form. Text
	 * that is no XML gives an empty list.
	 */
	public static ArrayList<HashMap<String, String>> parseRoomList(String xml) {
		RoomListHandler roomListHandler = new RoomListHandler();
		// Returns the handler's list, so an empty answer gives the same empty, mutable list as a
		// parse with no rooms.
		if (xml == null || xml.trim().equals(""))
			return roomListHandler.roomList;
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			// Whitespace around the XML is trimmed first.
			parser.parse(new InputSource(new StringReader(xml.trim())), roomListHandler);
		} catch (Exception e) {
			// A parse error partway through keeps the rooms read before it.
			Log.e(DEV, "parseRoomList " + e.toString());
		}
		return roomListHandler.roomList;
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		// Ampersand first, so the entities added for < and > are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static class RoomListHandler extends DefaultHandler {
		ArrayList<HashMap<String, String>> roomList = new ArrayList<HashMap<String, String>>();
		private HashMap<String, String> currentRoom = null;
		private String currentKey = null;
		private StringBuilder currentText = new StringBuilder();

		/**
		 * A Meeting or Room element starts a new room, and it is added to the list at once. Inside
		 * a room, the first child element opened names a field. Elements nested in that child add
		 * their text to it instead of becoming fields of their own.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = (localName != null && !localName.equals("")) ? localName : qName;
			if (name.equals("Meeting") || name.equals("Room")) {
				currentRoom = new HashMap<String, String>();
				for (int i = 0; i < attributes.getLength(); i++) {
					String key = attributes.getLocalName(i);
					if (key == null || key.equals(""))
						key = attributes.getQName(i);
					// Attributes come first. A child element of the same name, read later,
					// overwrites the attribute's value.
					currentRoom.put(key, attributes.getValue(i));
				}
				roomList.add(currentRoom);
			} else if (currentRoom != null && currentKey == null) {
				// Two child elements with the same name leave only the later text.
				currentKey = name;
				currentText.setLength(0);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentKey != null)
				currentText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String name = (localName != null && !localName.equals("")) ? localName : qName;
			// The field's text is trimmed. The room is closed only when no field is open.
			if (currentKey != null && name.equals(currentKey)) {
				currentRoom.put(currentKey, currentText.toString().trim());
				currentKey = null;
			} else if (name.equals("Meeting") || name.equals("Room")) {
				currentRoom = null;
			}
		}
	}
}
