// Stand-in for the app's own server (Config.HOST_URL): this part answers the SOAP 1.1 calls that
// utility.WebService makes (ksoap2, .NET style: <Method xmlns="http://tempuri.org/"><param>…</param>
// </Method>, one string result). It is reached through AppServer for every POST to a path ending
// in ".asmx".
package stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SOAP services. Method names of the login, read-count and key services live in the app's
 * Config (loginMethod, bookReadCountMethod, GetBookAESKeyServiceMethod), so those calls are told
 * apart by what they carry, the way the app builds them:
 * <ul>
 * <li>doc = &lt;UserData&gt;&lt;LoginID/&gt;&lt;PassWord/&gt;&lt;Token/&gt;&lt;/UserData&gt; (LoginThread):
 * "true" when the account exists and the password matches, else "false";</li>
 * <li>doc = &lt;Record&gt;&lt;UserData&gt;…&lt;/UserData&gt;&lt;Books&gt;&lt;Book ID= ReadCount= ReadTime=/&gt;…
 * (CountController), or &lt;UserData&gt; with BookID, ReadCount, ReadTime (BookReadCountThread): the counts
 * are added to the account's totals and "true" is answered; a wrong account answers "false";</li>
 * <li>doc = &lt;Record Version=&gt;&lt;Record_A&gt;…&lt;Record_C&gt;…&lt;Record_CONF&gt;&lt;JalsaNor&gt;&lt;ArticleName/&gt;&lt;AName/&gt;
 * &lt;APwd/&gt;… (InsertDCExamByString, Record.RecordOperation): a practice or exam record, kept for the
 * account AName when APwd is its encoded password, answered "true"; "Error: …" otherwise;</li>
 * <li>UID and PWD (CipherUtility.setAESKeyRunnable): the book key, encoded with the app's XCoder,
 * for a valid account; "Error" otherwise or when no key is set;</li>
 * <li>doc = &lt;Book&gt;&lt;Account/&gt;&lt;PassWord/&gt;&lt;Device/&gt;&lt;FileName/&gt;&lt;/Book&gt;
 * (NotesAuthentication): the account's note list for the book (AppServer.noteList), or "Error";</li>
 * <li>GetExpiryDate (webservice/validationservice.asmx): a licence check, always refused with a
 * SOAP fault.</li>
 * <li>GetMeetingsOnLoginByString (WebService/GetConferenceData.asmx), docString =
 * &lt;UserData&gt;&lt;Account/&gt;&lt;Device/&gt;&lt;/UserData&gt; (GetConferenceData): the rooms of the
 * classroom sync relay joined with AppServer.setSyncRelay, each with the relay's address,
 * &lt;MeetingList&gt;&lt;Meeting RoomID= RoomName= BeginTime= SyncServer_IP= SyncServer_port=/&gt;…
 * &lt;/MeetingList&gt;; an empty list when no relay is joined; "Error" for an empty account.</li>
 * <li>GetListByString (WebService/GetFileListService.asmx), docString =
 * &lt;UserData&gt;&lt;RoomID/&gt;&lt;Device/&gt;&lt;Sort&gt;DESC|ASC&lt;/Sort&gt;&lt;/UserData&gt;: the files published in the
 * meeting room (AppServer.publishToRoom) with their versions, in the order asked; "Error" for a
 * room that does not exist.</li>
 * <li>The teaching cloud's quiz and group discussion services (WebService/QAService.asmx,
 * WebService/GroupDiscussionService.asmx), docString = &lt;UserData&gt;… and fileBase64: see
 * TeachingCloudService.</li>
 * <li>noTrans (webservice/TransformService.asmx), with FileName, BookName, AuthorName, userid,
 * cate, purpose, introduction and the platform flags (Controller.callTransWebservice): publishes the
 * book the account uploaded from the editor (AppServer.publishEditorBook).</li>
 * </ul>
 * Anything else is answered with the fault an ASP.NET service gives for a method it does not know.
 * One instance serves one request.
 */
public class SoapService {
	private static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String DEFAULT_NAMESPACE = "http://tempuri.org/";

	private final AppServer server;

	/** HTTP status of the answer built by handle(); one instance serves one request. */
	public int status = 200;

	public SoapService(AppServer server) {
		this.server = server;
	}

	/**
	 * Answers one request body with a whole SOAP envelope and sets status.
	 */
	public String handle(byte[] requestBody) {
		Element method;
		try {
			Document envelope = parse(requestBody);
			Element body = firstChild(envelope.getDocumentElement(), "Body");
			method = body == null ? null : firstChild(body, null);
		} catch (Exception e) {
			return fault("soap:Client", "The request is no SOAP envelope: " + e.getMessage());
		}
		if (method == null)
			return fault("soap:Client", "The SOAP body holds no method.");

		// Calls are routed only by the body's method element and its parameters, and the
		// SOAPAction header is never read, whereas ASP.NET by default routes by that header.
		String methodName = method.getLocalName() != null ? method.getLocalName() : method.getNodeName();
		String namespace = method.getNamespaceURI() != null ? method.getNamespaceURI() : DEFAULT_NAMESPACE;
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		NodeList children = method.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
				parameters.put(name, child.getTextContent());
			}
		}

		if (methodName.equals("GetExpiryDate"))
			return fault("soap:Server", "Validation refused: this server grants no licence.");

		if (methodName.equals("GetMeetingsOnLoginByString"))
			return meetingsOnLogin(namespace, methodName, parameters.get("docString"));

		if (methodName.equals("noTrans"))
			return result(namespace, methodName, server.publishEditorBook(parameters));

		if (methodName.equals("GetListByString"))
			return roomFileList(namespace, methodName, parameters.get("docString"));

		if (TeachingCloudService.serves(methodName))
			return teachingCloud(namespace, methodName, parameters.get("docString"), parameters.get("fileBase64"));

		if (parameters.containsKey("doc")) {
			Element document;
			try {
				document = parse(parameters.get("doc").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
			} catch (Exception e) {
				return fault("soap:Client", "The doc parameter is no XML document: " + e.getMessage());
			}
			String root = document.getTagName();
			if (root.equals("Book"))
				return result(namespace, methodName, server.noteList(childText(document, "Account"), childText(document, "PassWord"),
						childText(document, "FileName")));
			if (root.equals("Record") && firstChild(document, "Record_A") != null)
				return result(namespace, methodName, examRecord(document, parameters.get("doc")));
			if (root.equals("Record"))
				return result(namespace, methodName, readCountRecord(document));
			if (root.equals("UserData")) {
				if (firstChild(document, "BookID") != null)
					return result(namespace, methodName, readCountSingle(document));
				if (firstChild(document, "LoginID") != null)
					return result(namespace, methodName, login(document));
			}
			return fault("soap:Client", "The doc parameter has an unknown form: <" + root + ">.");
		}

		if (parameters.containsKey("UID") && parameters.containsKey("PWD")) {
			String key = server.getBookKey();
			if (key != null && server.checkEncodedPassword(parameters.get("UID"), parameters.get("PWD")))
				return result(namespace, methodName, server.encodeBookKey(key));
			return result(namespace, methodName, "Error");
		}

		// ASP.NET puts the request's SOAPAction header value into this message; here the value is
		// built from the method's namespace and name, so it can differ from the header that was
		// sent.
		return fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + namespace + methodName + ".");
	}

	private String login(Element userData) {
		String account = childText(userData, "LoginID");
		String password = childText(userData, "PassWord");
		return server.checkEncodedPassword(account, password) ? "true" : "false";
	}

	private String meetingsOnLogin(String namespace, String methodName, String docString) {
		if (docString == null)
			return fault("soap:Client", "The docString parameter is missing.");
		Element userData;
		try {
			userData = parse(docString.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		} catch (Exception e) {
			return fault("soap:Client", "The docString parameter is no XML document: " + e.getMessage());
		}
		if (!userData.getTagName().equals("UserData") || firstChild(userData, "Account") == null)
			return fault("soap:Client", "The docString parameter has an unknown form: <" + userData.getTagName() + ">.");
		if (childText(userData, "Account").trim().equals(""))
			return result(namespace, methodName, "Error: no account");
		SyncRelayServer relay = server.getSyncRelay();
		return result(namespace, methodName, relay == null ? "<MeetingList></MeetingList>" : relay.getMeetingListXml(true));
	}

	private String roomFileList(String namespace, String methodName, String docString) {
		Element userData;
		try {
			userData = parse(docString == null ? new byte[0] : docString.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		} catch (Exception e) {
			return fault("soap:Client", "The docString parameter is no XML document: " + e.getMessage());
		}
		if (!userData.getTagName().equals("UserData") || firstChild(userData, "RoomID") == null)
			return fault("soap:Client", "The docString parameter has an unknown form: <" + userData.getTagName() + ">.");
		String list = server.getRoomFileListXml(childText(userData, "RoomID").trim(), !childText(userData, "Sort").trim().equalsIgnoreCase("ASC"));
		return result(namespace, methodName, list == null ? "Error" : list);
	}

	private String examRecord(Element record, String xml) {
		Element conf = firstChild(record, "Record_CONF");
		Element sender = conf == null ? null : firstChild(conf, "JalsaNor");
		if (sender == null)
			return "Error: no Record_CONF";
		String account = childText(sender, "AName");
		if (!server.checkEncodedPassword(account, childText(sender, "APwd")))
			return "Error: wrong account or password";
		server.addExamRecord(account, xml);
		return "true";
	}

	private String teachingCloud(String namespace, String methodName, String docString, String fileBase64) {
		Element userData;
		try {
			userData = parse(docString == null ? new byte[0] : docString.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		} catch (Exception e) {
			return fault("soap:Client", "The docString parameter is no XML document: " + e.getMessage());
		}
		if (!userData.getTagName().equals("UserData"))
			return fault("soap:Client", "The docString parameter has an unknown form: <" + userData.getTagName() + ">.");
		return result(namespace, methodName, server.getTeachingCloud().answer(methodName, userData, fileBase64));
	}

	private String readCountRecord(Element record) {
		Element userData = firstChild(record, "UserData");
		if (userData == null)
			return "false";
		String account = childText(userData, "LoginID");
		if (!server.checkEncodedPassword(account, childText(userData, "PassWord")))
			return "false";
		Element books = firstChild(record, "Books");
		if (books != null) {
			NodeList list = books.getElementsByTagName("Book");
			for (int i = 0; i < list.getLength(); i++) {
				Element book = (Element) list.item(i);
				long count = toLong(book.getAttribute("ReadCount"));
				long time = toLong(book.getAttribute("ReadTime"));
				if (!book.getAttribute("ID").equals(""))
					server.addReadCount(account, book.getAttribute("ID"), count, time);
			}
		}
		return "true";
	}

	private String readCountSingle(Element userData) {
		String account = childText(userData, "LoginID");
		if (!server.checkEncodedPassword(account, childText(userData, "PassWord")))
			return "false";
		server.addReadCount(account, childText(userData, "BookID"), toLong(childText(userData, "ReadCount")), toLong(childText(userData, "ReadTime")));
		return "true";
	}

	private static long toLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private String result(String namespace, String methodName, String value) {
		status = 200;
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENVELOPE_NAMESPACE + "\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + methodName + "Response xmlns=\"" + escape(namespace) + "\">"
				+ "<" + methodName + "Result>" + escape(value) + "</" + methodName + "Result>"
				+ "</" + methodName + "Response></soap:Body></soap:Envelope>";
	}

	private String fault(String code, String message) {
		status = 500;
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENVELOPE_NAMESPACE + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>" + code + "</faultcode><faultstring>" + escape(message) + "</faultstring>"
				+ "</soap:Fault></soap:Body></soap:Envelope>";
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(xml));
	}

	/**
	 * The first child element with the given local name, or the first child element at all when
	 * localName is null.
	 */
	private static Element firstChild(Element parent, String localName) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			if (localName == null || name.equals(localName))
				return (Element) child;
		}
		return null;
	}

	static String childText(Element parent, String localName) {
		Element child = firstChild(parent, localName);
		return child == null ? "" : child.getTextContent();
	}

	static String escape(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': builder.append("&lt;"); break;
			case '>': builder.append("&gt;"); break;
			case '&': builder.append("&amp;"); break;
			case '"': builder.append("&quot;"); break;
			case '\'': builder.append("&#39;"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}
}
