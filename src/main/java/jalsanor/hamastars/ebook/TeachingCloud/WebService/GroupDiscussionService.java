package jalsanor.hamastars.ebook.TeachingCloud.WebService;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * 教學雲分組討論服務：SOAP {Config.HOST_URL}WebService/GroupDiscussionService.asmx。
 *
 * Every method is called on a worker thread and reports to the Handler it is given. Requests have
 * the form of the server's other "ByString" services: one parameter docString =
 * &lt;UserData&gt;&lt;LoginID&gt;{account}&lt;/LoginID&gt;&lt;PassWord&gt;{password, CipherUtility.getEncodePassword}&lt;/PassWord&gt;...&lt;/UserData&gt;
 * (the elements of each method are listed there); a picture goes along as a second parameter
 * fileBase64 (a JPEG in Base64). "Error" (the WebService failure answer) or an empty answer is a
 * failure everywhere.
 * <pre>
 * GetCurrentDiscussDataByString  docString: LoginID, PassWord, BookName, ClassID
 *     answer: &lt;Group_DiscussData imgUrl="http://..." Teacher_ID="t01"/&gt;   Handler: what 1, obj = the answer
 * TeacherUploadDiscussionPicByString  docString: LoginID, PassWord, BookName, ClassID; fileBase64
 *     answer: "1" (or "true") when stored                                    Handler: what 1 / 0
 * UploadGroupDiscussionPicByString  docString: LoginID, PassWord, BookName, Leader, GroupName; fileBase64
 *     answer: "1" (or "true") when stored                                    Handler: what 1 / 0
 * GetCurrentDiscussIDByString  docString: LoginID, PassWord, BookName, ClassID
 *     answer: the id (GUID) of the discussion going on; "" or "0" when none  Handler: what 1, obj = the id
 * GetUserGroupDataByString  docString: LoginID, TeacherID
 *     answer: &lt;UserGroupData Leader="s01" GroupName="第一組"/&gt;               Handler: what 1, obj = HashMap (Leader, GroupName)
 * </pre>
 * A failure gives what 0 (obj null).
 */
public class GroupDiscussionService {
	private static final String DEV = "GroupDiscussionService";
	private static final String SERVICE_PATH = "WebService/GroupDiscussionService.asmx";

	public GroupDiscussionService(Context context) {
	}

	/**
	 * 取得目前的分組討論資料(題目圖片與出題老師)
	 */
	public void GetCurrentDiscussDataByString(String account, String password, String bookName, int classID, Handler handler) {
		String doc = "<UserData>" + userElements(account, password) + element("BookName", bookName)
				+ element("ClassID", String.valueOf(classID)) + "</UserData>";
		call(SERVICE_PATH, "GetCurrentDiscussDataByString", doc, null, handler, new AnswerReader() {
			@Override
			public Object read(String answer) {
				// The answer is passed on as the raw XML string and is not parsed here.
				return (answer.contains("Group_DiscussData")) ? answer : null;
			}
		});
	}

	/**
	 * 老師上傳分組討論的題目圖片
	 */
	public void TeacherUploadDiscussionPic(String account, String password, String bookName, byte[] picture, int classID, Handler handler) {
		String doc = "<UserData>" + userElements(account, password) + element("BookName", bookName)
				+ element("ClassID", String.valueOf(classID)) + "</UserData>";
		call(SERVICE_PATH, "TeacherUploadDiscussionPicByString", doc, picture, handler, successReader);
	}

	/**
	 * 學生(小組長)上傳小組的討論結果圖片
	 */
	public void UploadGroupDiscussionPic(String account, String password, String bookName, String leader, String groupName, byte[] picture, Handler handler) {
		String doc = "<UserData>" + userElements(account, password) + element("BookName", bookName)
				+ element("Leader", leader) + element("GroupName", groupName) + "</UserData>";
		call(SERVICE_PATH, "UploadGroupDiscussionPicByString", doc, picture, handler, successReader);
	}

	/**
	 * 取得目前分組討論的代碼，用來開啟討論結果網頁
	 */
	public void GetCurrentDiscussID(String account, String password, String bookName, int classID, Handler handler) {
		String doc = "<UserData>" + userElements(account, password) + element("BookName", bookName)
				+ element("ClassID", String.valueOf(classID)) + "</UserData>";
		call(SERVICE_PATH, "GetCurrentDiscussIDByString", doc, null, handler, idReader);
	}

	/**
	 * 取得學生所在的小組(組長與組名)
	 */
	public void getUserGroupDataByString(String account, String teacherID, Handler handler) {
		// This request carries no password, only LoginID and TeacherID.
		String doc = "<UserData>" + element("LoginID", account) + element("TeacherID", teacherID) + "</UserData>";
		call(SERVICE_PATH, "GetUserGroupDataByString", doc, null, handler, new AnswerReader() {
			@Override
			public Object read(String answer) {
				HashMap<String, String> groupData = readAttributes(answer, "UserGroupData");
				// Both Leader and GroupName must be present; otherwise the caller gets what 0.
				if (groupData == null || !groupData.containsKey("Leader") || !groupData.containsKey("GroupName"))
					return null;
				return groupData;
			}
		});
	}

	/**
	 * Turns the answer into the obj of a what-1 message; null means failure.
	 */
	interface AnswerReader {
		Object read(String answer);
	}

	static final AnswerReader successReader = new AnswerReader() {
		@Override
		public Object read(String answer) {
			// "1" must match exactly, while "true" may be in any case. Anything else, such as "0",
			// is a failure.
			return (answer.equals("1") || answer.equalsIgnoreCase("true")) ? answer : null;
		}
	};

	static final AnswerReader idReader = new AnswerReader() {
		@Override
		public Object read(String answer) {
			// "0" means no discussion is going on. An empty answer has already been turned into a
			// failure in call().
			return (answer.equals("0")) ? null : answer;
		}
	};

	/**
	 * One SOAP call on a worker thread (shared with Qaservice, which follows the same rules): the
	 * answer is trimmed, "Error" or "" is a failure, anything else goes through the reader.
	 */
	static void call(final String servicePath, final String method, final String doc, final byte[] picture, final Handler handler, final AnswerReader reader) {
		// Each call starts its own thread, with no queue and no way to cancel; the reply reaches
		// the handler on the handler's own looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					WebService webService = new WebService(Config.HOST_URL + servicePath, method);
					String answer;
					if (picture == null) {
						answer = webService.getWebServiceReportString("docString", doc);
					} else {
						HashMap<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("docString", doc);
						// NO_WRAP keeps the Base64 text free of line breaks inside the SOAP
						// parameter.
						parameters.put("fileBase64", Base64.encodeToString(picture, Base64.NO_WRAP));
						answer = webService.getWebServiceReportString(parameters);
					}
					DebugMessage.informationLog(DEV, method, "answer=" + answer);
					if (answer != null) {
						// Trimming comes first, so an answer of only whitespace counts as empty
						// and " 1 " still matches successReader.
						answer = answer.trim();
						// startsWith also catches "Error" followed by a message.
						if (!answer.equals("") && !answer.startsWith("Error"))
							result = reader.read(answer);
					}
				} catch (Exception e) {
					DebugMessage.errorLog(DEV, method, "Exception: " + e.toString());
				}
				// A message is always sent, even after an exception, so a caller with a handler
				// always gets exactly one reply: what 1 with obj, or what 0 with obj null.
				Message message = new Message();
				message.what = (result != null) ? 1 : 0;
				message.obj = result;
				if (handler != null)
					handler.sendMessage(message);
			}
		}).start();
	}

	static String userElements(String account, String password) {
		// A null password is encoded as "".
		return element("LoginID", account) + element("PassWord", CipherUtility.getEncodePassword(password == null ? "" : password));
	}

	static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	static String escape(String text) {
		if (text == null)
			return "";
		// "&" is replaced first; doing it later would turn the "&" of "&lt;" and "&gt;" into
		// "&amp;" again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The attributes of the first element with the given name, or null when the answer is no XML
	 * or has no such element.
	 */
	static HashMap<String, String> readAttributes(String xml, final String elementName) {
		final HashMap<String, String> attributes = new HashMap<String, String>();
		// An array, so the anonymous handler can set the flag.
		final boolean[] found = new boolean[] { false };
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				// external entities are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					// localName is empty when the parser is not namespace-aware, which is the
					// factory default; qName is used then.
					String name = (localName != null && !localName.equals("")) ? localName : qName;
					// Only the first matching element is read; later ones with the same name are
					// ignored.
					if (!found[0] && name.equals(elementName)) {
						found[0] = true;
						for (int i = 0; i < atts.getLength(); i++) {
							String key = atts.getLocalName(i);
							// Attribute names use the same fallback to the qualified name.
							if (key == null || key.equals(""))
								key = atts.getQName(i);
							attributes.put(key, atts.getValue(i));
						}
					}
				}
			});
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "readAttributes", "Exception: " + e.toString());
			// An answer that is not well-formed XML gives null, which the readers treat as a
			// failure.
			return null;
		}
		// A missing element gives null; an element with no attributes gives an empty map.
		return found[0] ? attributes : null;
	}
}
