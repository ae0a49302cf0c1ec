// Stand-in for the app's own server (Config.HOST_URL), which can't be had here. It runs on loopback
// with the JDK's HttpServer and does that server's work for the requests the app makes: it stores
// accounts and passwords, hands out login tokens, serves the books of one folder, keeps the news
// state, the download log, operation logs, read counts, practice and learning records and the note
// folders of each account, and
// computes every answer from the request and what it holds.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import jalsanor.hamastars.ebook.EnAndDecryption.MD5;
import jalsanor.hamastars.ebook.EnAndDecryption.XCoder;

/**
 * The app's server on 127.0.0.1. Paths are taken relative to the base URL (getBaseUrl(), ending
 * in "/", the value for Config.HOST_URL); repeated slashes count as one, since some callers join
 * HOST_URL with "/api/...".
 * <p>
 * REST (answers that the app reads as text come as JSON strings in quotes, which HttpClient and
 * LoginView strip; a token is the Authorization header, bare or after "Bearer ", or a "token"
 * query parameter):
 * <ul>
 * <li>GET api/PCApp/version-android-info: {"version","deadline"} as set by setVersion
 * (deadline "yyyy-MM-dd'T'HH:mm:ssZ", left out when none); 404 while no version is set.</li>
 * <li>GET api/PCApp/android-download-log?version=V: logs V, answers true.</li>
 * <li>POST api/User with JSON {userId, password | googleToken, isTeacher, version, os}:
 * "bearer TOKEN", or "ERROR message link" (unknown account: link ends in addaccount; wrong
 * password: link ends in ForgetPW; a Google token, which this server can't verify, signs in to the
 * account named by its Google address, and for an address with no account the link ends in
 * gmailbind). A form body userId=&password= (LoginThread's web API) gets "bearer TOKEN" or
 * {"code":401,"message":…}.</li>
 * <li>GET api/User/current: {"userId","name"} of the token's account.</li>
 * <li>GET api/User/bindingUrl: the account's binding page URL (with a query, as the app appends
 * "&src=android").</li>
 * <li>GET api/News/new: true while an announcement is posted (setNews) that the account has not
 * marked read; POST marks it read.</li>
 * <li>POST api/UserOperator/SaveOperatorDataList: a JSON array of operation records, kept per
 * account; answers true.</li>
 * <li>POST xapi/statements (a learning record store, xAPI 1.0.x): one statement or an array, with the
 * X-Experience-API-Version header and the account's token; each is kept for the account under its
 * "id" (given, or made here) and the ids are answered as a JSON array; 400 without the version
 * header or with a body that is no statement, 401 without a valid token.</li>
 * <li>POST api/File/listEbookChange with [{"id","modifiedTime"}]: {"update":[{"id","unsafeUrl",
 * "coverUrl"}]} for each book of the folder changed after modifiedTime.</li>
 * <li>GET api/File/download?id=ID: the book file's URL; GET api/File/cover?id=ID: its cover.</li>
 * <li>GET books/NAME: the book file (Range requests answered with 206).</li>
 * <li>api/Drive (the note folders of the token's account): GET lists names as a JSON array; POST
 * name=N creates N; DELETE ?name=N deletes N; POST api/Drive/upload (multipart: file part "file",
 * field "name" and the others) stores the zip in folder "name"; GET api/Drive/download?name=N
 * gives it back. Answers true or false. GET api/Drive/note?name=N: the note XML in folder N's zip (its
 * first .xml entry), the address the SOAP note list gives.</li>
 * <li>POST upload/FileFunction/EditorUpload.ashx (multipart: file part "file", fields "type",
 * "userId", "fileName"): a book made in the app's editor, upload.zip holding create&lt;n&gt;.aio and
 * content.xml (&lt;root&gt;&lt;userdata&gt;&lt;LoginID/&gt;&lt;PassWord/&gt;&lt;/userdata&gt;&lt;BookFileData&gt;
 * &lt;FileName/&gt;&lt;BookName/&gt;…&lt;/BookFileData&gt;&lt;/root&gt;). It is kept for the token's account when
 * content.xml names that account with its password and the package it holds; answers true or
 * false. The SOAP call noTrans then publishes it (see SoapService).</li>
 * <li>GET phone.html, GET news (?token=…): the bookstore and news pages; each bookstore entry calls
 * alert(urlScheme + apiUrl + ";" + coverUrl + ";" + id) as WebPageView expects; a page asked with
 * no valid token calls alert("sanminError").</li>
 * <li>POST *.asmx: the SOAP services (see SoapService).</li>
 * <li>GET singlesignon.aspx, the teaching cloud's pictures and result pages (see
 * TeachingCloudService).</li>
 * </ul>
 * A book is any file of the books folder that is not an image; its id is its name without the
 * extension, and an image with the same base name (jpg, jpeg, png or gif) is its cover.
 */
public class AppServer extends LoopbackHttpServer {
	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif" };
	private static final String NEWS_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final File booksFolder;
	private final String urlScheme;
	private String baseUrl = null;

	// account -> { password, name }
	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	// token -> account
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private String passwordEncodeMode = "";
	private String bookKey = null;
	private volatile int bookRate = 0;

	private String version = null;
	private Date deadline = null;
	private SyncRelayServer syncRelay = null;

	private boolean hasNews = false;
	private int newsSerial = 0;
	private Date newsTime = null;
	private final Map<String, Integer> newsRead = new HashMap<String, Integer>();

	private final List<String> downloadLog = new ArrayList<String>();
	private final Map<String, List<String>> operatorLog = new HashMap<String, List<String>>();
	// account -> the learning record statements (xAPI) it has sent, in order
	private final Map<String, List<JsonObject>> statements = new HashMap<String, List<JsonObject>>();
	// account -> the practice and exam records (InsertDCExamByString) it has sent, in order
	private final Map<String, List<String>> examRecords = new HashMap<String, List<String>>();
	// account -> book id -> { read count, read seconds }
	private final Map<String, Map<String, long[]>> readCounts = new HashMap<String, Map<String, long[]>>();
	// meeting room id -> { room name, book file -> version, in publishing order }
	private final Map<String, MeetingRoom> meetingRooms = new HashMap<String, MeetingRoom>();
	// account -> folder name -> folder, in creation order
	private final Map<String, LinkedHashMap<String, DriveFolder>> drives = new HashMap<String, LinkedHashMap<String, DriveFolder>>();
	private final TeachingCloudService teachingCloud = new TeachingCloudService(this);

	private static class MeetingRoom {
		String name;
		final LinkedHashMap<String, Integer> files = new LinkedHashMap<String, Integer>();
	}

	// account -> editor books uploaded, in upload order
	private final Map<String, List<EditorBook>> editorBooks = new HashMap<String, List<EditorBook>>();

	/** A book uploaded from the app's editor. */
	public static class EditorBook {
		/** the package's name, create&lt;n&gt;.aio, and its content (index.xml, Resource/…) */
		public String fileName;
		public byte[] aio;
		/** the BookFileData of content.xml (BookName, AuthorName, CategoryID, purpose, …) */
		public Map<String, String> bookData = new HashMap<String, String>();
		/** the parameters of the noTrans call that published it, null while unpublished */
		public Map<String, String> published = null;
	}

	private static class DriveFolder {
		byte[] zip = null;
		String fileName = null;
		Map<String, String> fields = null;
	}

	/**
	 * @param booksFolder folder whose files are the books on sale
	 * @param urlScheme the app's Config.urlSchemes, which the bookstore page puts before a book's
	 *            download request so that WebPageView starts the download
	 */
	public AppServer(File booksFolder, String urlScheme) {
		this.booksFolder = booksFolder;
		this.urlScheme = urlScheme;
	}

	/**
	 * Starts listening on 127.0.0.1 at port (0 lets the system choose) and returns this server.
	 */
	public AppServer start(int port) throws IOException {
		baseUrl = listen(port, "AppServer", this::handle) + "/";
		return this;
	}

	/** "http://127.0.0.1:PORT/", the value for Config.HOST_URL. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public File getBooksFolder() {
		return booksFolder;
	}

	public void addAccount(String account, String password, String name) {
		accounts.put(account, new String[] { password, name });
	}

	/**
	 * The newest app version; deadline null means the update is required at once.
	 */
	public synchronized void setVersion(String version, Date deadline) {
		this.version = version;
		this.deadline = deadline;
	}

	/**
	 * true posts a new announcement (unread for every account), false takes the announcements
	 * down.
	 */
	public synchronized void setNews(boolean news) {
		if (news) {
			newsSerial++;
			newsTime = new Date();
		}
		hasNews = news;
	}

	/**
	 * How the app encodes passwords in its SOAP documents, the value of Config.passwordEncodeMode:
	 * "MD5", "XEncode", anything else = plain.
	 */
	public void setPasswordEncodeMode(String mode) {
		passwordEncodeMode = mode == null ? "" : mode;
	}

	/**
	 * Sends book files at this many bytes a second, as a slow line does; 0 (the start) sends them
	 * at once.
	 */
	public void setBookRate(int bytesPerSecond) {
		bookRate = bytesPerSecond;
	}

	/**
	 * The books' AES key, handed to valid accounts by the key service.
	 */
	public void setBookKey(String key) {
		bookKey = key;
	}

	/**
	 * The classroom sync relay whose rooms the meeting list service (GetMeetingsOnLoginByString)
	 * offers; null: none.
	 */
	public void setSyncRelay(SyncRelayServer relay) {
		syncRelay = relay;
	}

	/**
	 * Publishes a book file of the books folder in a meeting room (GetListByString lists it).
	 * Publishing it again is a new version of it: its version number goes up by one.
	 */
	public synchronized void publishToRoom(String roomID, String roomName, String bookFile) {
		MeetingRoom room = meetingRooms.get(roomID);
		if (room == null) {
			room = new MeetingRoom();
			meetingRooms.put(roomID, room);
		}
		room.name = roomName;
		Integer version = room.files.remove(bookFile);
		room.files.put(bookFile, version == null ? 1 : version + 1);
	}

	/** The teaching cloud: the classes and groups it knows and what was sent to it. */
	public TeachingCloudService getTeachingCloud() {
		return teachingCloud;
	}

	/** The versions sent to api/PCApp/android-download-log, in order. */
	public synchronized List<String> getDownloadLog() {
		return new ArrayList<String>(downloadLog);
	}

	/** The operation records (JSON objects) an account has sent. */
	public synchronized List<String> getOperatorLog(String account) {
		List<String> list = operatorLog.get(account);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** The learning record statements an account has sent (xapi/statements). */
	public synchronized List<JsonObject> getStatements(String account) {
		List<JsonObject> list = statements.get(account);
		return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
	}

	/** The practice and exam records (XML documents) an account has sent. */
	public synchronized List<String> getExamRecords(String account) {
		List<String> list = examRecords.get(account);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** { read count, read seconds } an account has reported for a book, zeros if none. */
	public synchronized long[] getReadCount(String account, String bookId) {
		Map<String, long[]> books = readCounts.get(account);
		long[] counts = books == null ? null : books.get(bookId);
		return counts == null ? new long[] { 0, 0 } : counts.clone();
	}

	// ------------------------------------------------------------- used by SoapService

	/**
	 * Whether encodedPassword is the account's password encoded the way the app encodes it
	 * (CipherUtility.getEncodePassword with Config.passwordEncodeMode), through the app's own
	 * MD5 and XCoder classes.
	 */
	boolean checkEncodedPassword(String account, String encodedPassword) {
		String[] stored = account == null ? null : accounts.get(account);
		if (stored == null || encodedPassword == null)
			return false;
		String expected = stored[0];
		if (!expected.equals("")) {
			if (passwordEncodeMode.equalsIgnoreCase("MD5"))
				expected = MD5.md5(expected);
			else if (passwordEncodeMode.equalsIgnoreCase("XEncode"))
				expected = XCoder.XEncode(expected);
		}
		// Base64 output of XEncode ends with a line break; it carries no data
		return expected.trim().equals(encodedPassword.trim());
	}

	/** The account's name, the account itself when it has none. */
	String getAccountName(String account) {
		String[] stored = accounts.get(account);
		return stored == null || stored[1] == null ? account : stored[1];
	}

	String getBookKey() {
		return bookKey;
	}

	SyncRelayServer getSyncRelay() {
		return syncRelay;
	}

	/**
	 * The room and the files published in it, latest first (descending) or first first, each with
	 * its address and version: &lt;ConferenceRoom&gt;&lt;RoomInfo RoomID= RoomName=/&gt;&lt;FileList&gt;&lt;File
	 * eBookUrl= Version=/&gt;…&lt;/FileList&gt;&lt;/ConferenceRoom&gt;; null for a room that does not exist.
	 */
	synchronized String getRoomFileListXml(String roomID, boolean descending) {
		MeetingRoom room = meetingRooms.get(roomID);
		if (room == null)
			return null;
		List<String> files = new ArrayList<String>(room.files.keySet());
		if (descending)
			Collections.reverse(files);
		StringBuilder xml = new StringBuilder("<ConferenceRoom><RoomInfo RoomID=\"" + SoapService.escape(roomID) + "\" RoomName=\""
				+ SoapService.escape(room.name) + "\"/><FileList>");
		for (String file : files)
			xml.append("<File eBookUrl=\"").append(SoapService.escape(baseUrl + "books/" + encodePathSegment(file)))
					.append("\" Version=\"").append(room.files.get(file)).append("\"/>");
		return xml.append("</FileList></ConferenceRoom>").toString();
	}

	/**
	 * The key as the key service sends it, encoded with the app's XCoder; the line break that ends
	 * its Base64 text carries no data and is left out.
	 */
	String encodeBookKey(String key) {
		return XCoder.XEncode(key).trim();
	}

	synchronized void addExamRecord(String account, String xml) {
		List<String> list = examRecords.get(account);
		if (list == null) {
			list = new ArrayList<String>();
			examRecords.put(account, list);
		}
		list.add(xml);
	}

	synchronized void addReadCount(String account, String bookId, long count, long seconds) {
		Map<String, long[]> books = readCounts.get(account);
		if (books == null) {
			books = new HashMap<String, long[]>();
			readCounts.put(account, books);
		}
		long[] counts = books.get(bookId);
		if (counts == null) {
			counts = new long[] { 0, 0 };
			books.put(bookId, counts);
		}
		counts[0] += count;
		counts[1] += seconds;
	}

	// ------------------------------------------------------------- requests

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// The raw target is read because a path starting with "//" would be taken for an
			// authority by URI.getPath().
			String target = exchange.getRequestURI().toString();
			String rawQuery = "";
			int queryStart = target.indexOf('?');
			if (queryStart >= 0) {
				rawQuery = target.substring(queryStart + 1);
				target = target.substring(0, queryStart);
			}
			if (target.startsWith("http://") || target.startsWith("https://")) {
				int pathStart = target.indexOf('/', target.indexOf("//") + 2);
				target = pathStart < 0 ? "/" : target.substring(pathStart);
			}
			String path = target.replaceAll("/+", "/");
			if (path.startsWith("/"))
				path = path.substring(1);
			Map<String, String> query = parseForm(rawQuery);
			String method = exchange.getRequestMethod().toUpperCase(Locale.US);
			byte[] body = readAll(exchange.getRequestBody());
			route(exchange, method, path, query, body);
		} catch (Exception e) {
			sendText(exchange, 500, "text/plain", e.toString());
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws IOException {
		String lowerPath = path.toLowerCase(Locale.US);
		if (lowerPath.endsWith(".asmx")) {
			if (!method.equals("POST")) {
				sendText(exchange, 405, "text/plain", "");
				return;
			}
			SoapService soapService = new SoapService(this);
			String answer = soapService.handle(body);
			sendText(exchange, soapService.status, "text/xml; charset=utf-8", answer);
			return;
		}
		if (lowerPath.startsWith("books/")) {
			if (!method.equals("GET") && !method.equals("HEAD")) {
				sendText(exchange, 405, "text/plain", "");
				return;
			}
			sendBookFile(exchange, method, decodePathSegment(path.substring("books/".length())));
			return;
		}
		if (method.equals("GET") && teachingCloud.page(exchange, lowerPath, query))
			return;
		switch (lowerPath) {
		case "api/pcapp/version-android-info":
			if (allow(exchange, method, "GET"))
				versionInfo(exchange);
			return;
		case "api/pcapp/android-download-log":
			if (allow(exchange, method, "GET"))
				downloadLog(exchange, query);
			return;
		case "api/user":
			if (allow(exchange, method, "POST"))
				login(exchange, body);
			return;
		case "api/user/current":
			if (allow(exchange, method, "GET"))
				currentUser(exchange, query);
			return;
		case "api/user/bindingurl":
			if (allow(exchange, method, "GET"))
				bindingUrl(exchange, query);
			return;
		case "api/news/new":
			if (allow(exchange, method, "GET", "POST"))
				news(exchange, method, query);
			return;
		case "api/useroperator/saveoperatordatalist":
			if (allow(exchange, method, "POST"))
				saveOperatorData(exchange, query, body);
			return;
		case "xapi/statements":
			if (allow(exchange, method, "POST"))
				saveStatements(exchange, query, body);
			return;
		case "api/file/listebookchange":
			if (allow(exchange, method, "POST"))
				listEbookChange(exchange, body);
			return;
		case "api/file/download":
			if (allow(exchange, method, "GET"))
				bookUrl(exchange, query);
			return;
		case "api/file/cover":
			if (allow(exchange, method, "GET"))
				cover(exchange, query);
			return;
		case "api/drive":
			if (allow(exchange, method, "GET", "POST", "DELETE"))
				drive(exchange, method, query, body);
			return;
		case "api/drive/upload":
			if (allow(exchange, method, "POST"))
				driveUpload(exchange, query, body);
			return;
		case "api/drive/download":
			if (allow(exchange, method, "GET"))
				driveDownload(exchange, query);
			return;
		case "api/drive/note":
			if (allow(exchange, method, "GET"))
				driveNote(exchange, query);
			return;
		case "upload/filefunction/editorupload.ashx":
			if (allow(exchange, method, "POST"))
				editorUpload(exchange, query, body);
			return;
		case "phone.html":
			if (allow(exchange, method, "GET"))
				bookstorePage(exchange, query);
			return;
		case "news":
			if (allow(exchange, method, "GET"))
				newsPage(exchange, query);
			return;
		default:
			sendText(exchange, 404, "text/plain", "");
		}
	}

	private boolean allow(HttpExchange exchange, String method, String... methods) throws IOException {
		if (Arrays.asList(methods).contains(method))
			return true;
		exchange.getResponseHeaders().set("Allow", String.join(", ", methods));
		sendText(exchange, 405, "text/plain", "");
		return false;
	}

	private synchronized void versionInfo(HttpExchange exchange) throws IOException {
		if (version == null) {
			sendText(exchange, 404, "text/plain", "");
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("version", version);
		if (deadline != null)
			answer.addProperty("deadline", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(deadline));
		sendJson(exchange, 200, answer);
	}

	private void downloadLog(HttpExchange exchange, Map<String, String> query) throws IOException {
		String logVersion = query.get("version");
		if (logVersion == null || logVersion.equals("")) {
			sendText(exchange, 400, "application/json; charset=utf-8", "false");
			return;
		}
		synchronized (this) {
			downloadLog.add(logVersion);
		}
		sendText(exchange, 200, "application/json; charset=utf-8", "true");
	}

	private void login(HttpExchange exchange, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		boolean isJson = text.startsWith("{");
		String account;
		String password;
		String googleToken = null;
		if (isJson) {
			JsonObject request;
			try {
				request = JsonParser.parseString(text).getAsJsonObject();
			} catch (Exception e) {
				sendText(exchange, 400, "text/plain", "");
				return;
			}
			account = stringMember(request, "userId");
			password = stringMember(request, "password");
			googleToken = stringMember(request, "googleToken");
		} else {
			Map<String, String> form = parseForm(text);
			account = form.get("userId");
			password = form.get("password");
		}

		String error = null;
		String link = null;
		String[] stored = account == null ? null : accounts.get(account);
		if (password == null && googleToken != null) {
			// A Google ID token can't be verified here (Google's keys can't be had): the Google address is the
			// account it signs in to, and an address with no account is not bound.
			if (stored == null || googleToken.equals("")) {
				error = "未綁定Google帳號";
				link = baseUrl + "Account/gmailbind";
			}
		} else if (account == null || account.equals("") || password == null) {
			error = "請輸入帳號密碼";
		} else if (stored == null) {
			error = "查無帳號";
			link = baseUrl + "Account/addaccount";
		} else if (!stored[0].equals(password)) {
			error = "密碼錯誤";
			link = baseUrl + "Account/ForgetPW";
		}

		if (error == null) {
			String token = UUID.randomUUID().toString().replace("-", "");
			sessions.put(token, account);
			sendText(exchange, 200, "application/json; charset=utf-8", "\"bearer " + token + "\"");
		} else if (isJson) {
			// LoginView splits this at spaces: "ERROR", the message, the link.
			sendText(exchange, 200, "application/json; charset=utf-8", "\"ERROR " + error + (link != null ? " " + link : "") + "\"");
		} else {
			JsonObject answer = new JsonObject();
			answer.addProperty("code", 401);
			answer.addProperty("message", error);
			sendJson(exchange, 401, answer);
		}
	}

	private void currentUser(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "text/plain", "");
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("userId", account);
		answer.addProperty("name", accounts.get(account)[1]);
		sendJson(exchange, 200, answer);
	}

	private void bindingUrl(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "text/plain", "");
			return;
		}
		sendText(exchange, 200, "application/json; charset=utf-8", "\"" + baseUrl + "Account/binding?userId=" + encodeQuery(account) + "\"");
	}

	private void news(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "text/plain", "");
			return;
		}
		boolean answer;
		synchronized (this) {
			if (method.equals("POST")) {
				newsRead.put(account, newsSerial);
				answer = true;
			} else
				answer = hasUnreadNews(account);
		}
		sendText(exchange, 200, "application/json; charset=utf-8", answer ? "true" : "false");
	}

	private synchronized boolean hasUnreadNews(String account) {
		Integer read = newsRead.get(account);
		return hasNews && (read == null || read < newsSerial);
	}

	private void saveOperatorData(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "application/json; charset=utf-8", "false");
			return;
		}
		JsonArray records;
		try {
			records = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
		} catch (Exception e) {
			sendText(exchange, 400, "application/json; charset=utf-8", "false");
			return;
		}
		synchronized (this) {
			List<String> list = operatorLog.get(account);
			if (list == null) {
				list = new ArrayList<String>();
				operatorLog.put(account, list);
			}
			for (JsonElement record : records)
				list.add(gson.toJson(record));
		}
		sendText(exchange, 200, "application/json; charset=utf-8", "true");
	}

	private void saveStatements(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "text/plain", "no valid token");
			return;
		}
		if (exchange.getRequestHeaders().getFirst("X-Experience-API-Version") == null) {
			sendText(exchange, 400, "text/plain", "X-Experience-API-Version header missing");
			return;
		}
		List<JsonObject> received = new ArrayList<JsonObject>();
		try {
			JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			for (JsonElement statement : element.isJsonArray() ? element.getAsJsonArray() : singleton(element)) {
				JsonObject object = statement.getAsJsonObject();
				if (!object.has("actor") || !object.has("verb") || !object.has("object"))
					throw new IllegalArgumentException("a statement needs actor, verb and object");
				if (!object.has("id"))
					object.addProperty("id", UUID.randomUUID().toString());
				received.add(object);
			}
		} catch (Exception e) {
			sendText(exchange, 400, "text/plain", "no statement: " + e.getMessage());
			return;
		}
		JsonArray ids = new JsonArray();
		synchronized (this) {
			List<JsonObject> list = statements.get(account);
			if (list == null) {
				list = new ArrayList<JsonObject>();
				statements.put(account, list);
			}
			// Each statement is added even when its id is already kept; an xAPI LRS keeps the
			// first and answers 409 Conflict when the two differ.
			for (JsonObject statement : received) {
				list.add(statement);
				ids.add(statement.get("id").getAsString());
			}
		}
		// The answer carries no X-Experience-API-Version header, which xAPI requires of an LRS in
		// every response.
		sendJson(exchange, 200, ids);
	}

	private static JsonArray singleton(JsonElement element) {
		JsonArray array = new JsonArray();
		array.add(element);
		return array;
	}

	private void listEbookChange(HttpExchange exchange, byte[] body) throws IOException {
		JsonArray request;
		try {
			request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
		} catch (Exception e) {
			sendText(exchange, 400, "text/plain", "");
			return;
		}
		// the form FliperBookCase sends, e.g. 2024-05-01T10:20:30.00+0800
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ", Locale.US);
		JsonArray update = new JsonArray();
		for (JsonElement element : request) {
			if (!element.isJsonObject())
				continue;
			String id = stringMember(element.getAsJsonObject(), "id");
			String modifiedTime = stringMember(element.getAsJsonObject(), "modifiedTime");
			File book = id == null ? null : findBook(id);
			if (book == null || modifiedTime == null)
				continue;
			try {
				if (book.lastModified() <= format.parse(modifiedTime).getTime())
					continue;
			} catch (ParseException e) {
				continue;
			}
			JsonObject entry = new JsonObject();
			entry.addProperty("id", id);
			entry.addProperty("unsafeUrl", bookApiUrl(id));
			entry.addProperty("coverUrl", coverUrl(id));
			update.add(entry);
		}
		JsonObject answer = new JsonObject();
		answer.add("update", update);
		sendJson(exchange, 200, answer);
	}

	private void bookUrl(HttpExchange exchange, Map<String, String> query) throws IOException {
		String id = query.get("id");
		File book = id == null ? null : findBook(id);
		if (book == null) {
			sendText(exchange, 404, "text/plain", "");
			return;
		}
		sendText(exchange, 200, "application/json; charset=utf-8", "\"" + baseUrl + "books/" + encodePathSegment(book.getName()) + "\"");
	}

	private void cover(HttpExchange exchange, Map<String, String> query) throws IOException {
		String id = query.get("id");
		File cover = id == null || findBook(id) == null ? null : findCover(id);
		if (cover == null) {
			sendText(exchange, 404, "text/plain", "");
			return;
		}
		String extension = extensionOf(cover.getName());
		String type = extension.equals("png") ? "image/png" : extension.equals("gif") ? "image/gif" : "image/jpeg";
		send(exchange, 200, type, java.nio.file.Files.readAllBytes(cover.toPath()));
	}

	private void sendBookFile(HttpExchange exchange, String method, String name) throws IOException {
		File book = null;
		for (File file : listBooks()) {
			if (file.getName().equals(name))
				book = file;
		}
		if (book == null) {
			sendText(exchange, 404, "text/plain", "");
			return;
		}
		long length = book.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
			String[] bounds = range.trim().substring("bytes=".length()).split("-", -1);
			try {
				if (bounds[0].trim().equals("")) {
					// "bytes=-N": the last N bytes
					first = Math.max(0, length - Long.parseLong(bounds[1].trim()));
				} else {
					first = Long.parseLong(bounds[0].trim());
					if (bounds.length > 1 && !bounds[1].trim().equals(""))
						last = Math.min(last, Long.parseLong(bounds[1].trim()));
				}
				status = 206;
			} catch (NumberFormatException e) {
				first = 0;
				last = length - 1;
			}
			if (status == 206 && (first >= length || first > last)) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				sendText(exchange, 416, "text/plain", "");
				return;
			}
		}
		long count = last - first + 1;
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Last-Modified", httpDate(new Date(book.lastModified())));
		if (status == 206)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, count > 0 ? count : -1);
		try (RandomAccessFile file = new RandomAccessFile(book, "r")) {
			file.seek(first);
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[64 * 1024];
			long left = count;
			while (left > 0) {
				int rate = bookRate;
				int read = file.read(buffer, 0, (int) Math.min(rate > 0 ? Math.max(1, rate / 10) : buffer.length, left));
				if (read < 0)
					break;
				out.write(buffer, 0, read);
				left -= read;
				if (rate > 0) {
					out.flush();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}

	private void drive(HttpExchange exchange, String method, Map<String, String> query, byte[] body) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "application/json; charset=utf-8", "false");
			return;
		}
		if (method.equals("GET")) {
			JsonArray names = new JsonArray();
			synchronized (this) {
				for (String name : driveOf(account).keySet())
					names.add(name);
			}
			sendJson(exchange, 200, names);
			return;
		}
		boolean done;
		if (method.equals("POST")) {
			String name = parseForm(new String(body, StandardCharsets.UTF_8)).get("name");
			if (name == null)
				name = query.get("name");
			synchronized (this) {
				LinkedHashMap<String, DriveFolder> drive = driveOf(account);
				done = name != null && !name.trim().equals("") && !drive.containsKey(name);
				if (done)
					drive.put(name, new DriveFolder());
			}
		} else {
			String name = query.get("name");
			synchronized (this) {
				done = name != null && driveOf(account).remove(name) != null;
			}
		}
		sendText(exchange, 200, "application/json; charset=utf-8", done ? "true" : "false");
	}

	private void driveUpload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "application/json; charset=utf-8", "false");
			return;
		}
		MultipartForm form = MultipartForm.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		String name = form == null ? null : form.fields.get("name");
		boolean done = false;
		if (form != null && name != null && form.files.containsKey("file")) {
			synchronized (this) {
				DriveFolder folder = driveOf(account).get(name);
				if (folder != null) {
					folder.zip = form.files.get("file");
					folder.fileName = form.fileNames.get("file");
					folder.fields = new HashMap<String, String>(form.fields);
					done = true;
				}
			}
		}
		sendText(exchange, done ? 200 : 400, "application/json; charset=utf-8", done ? "true" : "false");
	}

	private void driveDownload(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 401, "application/json; charset=utf-8", "false");
			return;
		}
		String name = query.get("name");
		DriveFolder folder;
		synchronized (this) {
			folder = name == null ? null : driveOf(account).get(name);
		}
		if (folder == null || folder.zip == null) {
			sendText(exchange, 404, "application/json; charset=utf-8", "false");
			return;
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + folder.fileName + "\"");
		send(exchange, 200, "application/zip", folder.zip);
	}

	private void driveNote(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		DriveFolder folder;
		synchronized (this) {
			folder = account == null || query.get("name") == null ? null : driveOf(account).get(query.get("name"));
		}
		byte[] note = folder == null || folder.zip == null ? null : noteOf(folder.zip);
		if (note == null) {
			sendText(exchange, account == null ? 401 : 404, "text/plain", "");
			return;
		}
		send(exchange, 200, "text/xml; charset=utf-8", note);
	}

	/** The first .xml entry of a zip, or null. */
	private static byte[] noteOf(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).endsWith(".xml"))
					return readAll(in);
			}
		}
		return null;
	}

	/**
	 * The SOAP note list (NotesAuthentication): for the account and password, the note folders
	 * whose upload named the book of fileName (the book folder with the edition's extension) as
	 * its bookId, newest first: &lt;NoteList&gt;&lt;Note path name/&gt;…&lt;/NoteList&gt;, each path the
	 * api/Drive/note address of the folder. "Error" for a wrong account or password.
	 */
	synchronized String noteList(String account, String encodedPassword, String fileName) {
		if (!checkEncodedPassword(account, encodedPassword))
			return "Error";
		String bookId = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		List<String> notes = new ArrayList<String>();
		for (Map.Entry<String, DriveFolder> folder : driveOf(account).entrySet()) {
			DriveFolder content = folder.getValue();
			if (content.zip != null && bookId.equals(content.fields.get("bookId")))
				notes.add(0, "<Note path=\"" + html(baseUrl + "api/Drive/note?name=" + encodeQuery(folder.getKey())) + "\" name=\""
						+ html(folder.getKey()) + "\"/>");
		}
		return "<NoteList>" + String.join("", notes) + "</NoteList>";
	}

	private void editorUpload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
		String account = sessionAccount(exchange, query);
		MultipartForm form = MultipartForm.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		EditorBook book = (account == null || form == null || !form.files.containsKey("file")) ? null : readEditorUpload(form.files.get("file"));
		boolean done = book != null && account.equals(book.bookData.get("LoginID")) && checkEncodedPassword(account, book.bookData.get("PassWord"));
		if (done) {
			book.bookData.remove("PassWord");
			synchronized (this) {
				List<EditorBook> books = editorBooks.get(account);
				if (books == null)
					editorBooks.put(account, books = new ArrayList<EditorBook>());
				books.add(book);
			}
		}
		sendText(exchange, done ? 200 : 400, "application/json; charset=utf-8", done ? "true" : "false");
	}

	/** upload.zip: the package it names in content.xml, and content.xml's values; null when it holds no such pair. */
	private static EditorBook readEditorUpload(byte[] zip) {
		EditorBook book = new EditorBook();
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.put(entry.getName(), in.readAllBytes());
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(entries.get("content.xml"))).getDocumentElement();
			NodeList values = root.getElementsByTagName("*");
			for (int i = 0; i < values.getLength(); i++)
				if (values.item(i).getChildNodes().getLength() <= 1)
					book.bookData.put(values.item(i).getNodeName(), values.item(i).getTextContent());
		} catch (Exception e) {
			return null;
		}
		book.fileName = book.bookData.get("FileName");
		book.aio = book.fileName == null ? null : entries.get(book.fileName);
		return book.aio == null ? null : book;
	}

	/**
	 * noTrans: publishes the package the account uploaded for FileName (&lt;n&gt;.apa or &lt;n&gt;.ipa
	 * names create&lt;n&gt;.aio); "true", or "false" when the account uploaded no such package.
	 */
	synchronized String publishEditorBook(Map<String, String> parameters) {
		String fileName = parameters.get("FileName") == null ? "" : parameters.get("FileName");
		String packageName = "create" + (fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName) + ".aio";
		List<EditorBook> books = editorBooks.get(parameters.get("userid"));
		if (books != null)
			for (EditorBook book : books)
				if (book.fileName.equals(packageName)) {
					book.published = new HashMap<String, String>(parameters);
					return "true";
				}
		return "false";
	}

	/** The books an account uploaded from the app's editor, in upload order. */
	public synchronized List<EditorBook> getEditorBooks(String account) {
		List<EditorBook> books = editorBooks.get(account);
		return books == null ? new ArrayList<EditorBook>() : new ArrayList<EditorBook>(books);
	}

	private LinkedHashMap<String, DriveFolder> driveOf(String account) {
		LinkedHashMap<String, DriveFolder> drive = drives.get(account);
		if (drive == null) {
			drive = new LinkedHashMap<String, DriveFolder>();
			drives.put(account, drive);
		}
		return drive;
	}

	private void bookstorePage(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 200, "text/html; charset=utf-8", page("Sanmin書城", "<script>alert(\"sanminError\");</script>"));
			return;
		}
		StringBuilder content = new StringBuilder();
		content.append("<h1>Sanmin書城</h1><p>").append(html(accounts.get(account)[1])).append("，您好</p>");
		List<File> books = listBooks();
		if (books.isEmpty())
			content.append("<p>目前沒有書籍</p>");
		else {
			content.append("<ul>");
			for (File book : books) {
				String id = baseName(book.getName());
				// WebPageView reads: scheme + api url ; cover url ; file id
				String message = urlScheme + bookApiUrl(id) + ";" + coverUrl(id) + ";" + id;
				content.append("<li><a href=\"#\" onclick=\"").append(html("alert('" + javaScript(message) + "'); return false;")).append("\">");
				if (findCover(id) != null)
					content.append("<img src=\"").append(html(coverUrl(id))).append("\" height=\"120\"> ");
				content.append(html(id)).append("</a> (").append(book.length()).append(" bytes)</li>");
			}
			content.append("</ul>");
		}
		sendText(exchange, 200, "text/html; charset=utf-8", page("Sanmin書城", content.toString()));
	}

	private void newsPage(HttpExchange exchange, Map<String, String> query) throws IOException {
		String account = sessionAccount(exchange, query);
		if (account == null) {
			sendText(exchange, 200, "text/html; charset=utf-8", page("最新公告", "<script>alert(\"sanminError\");</script>"));
			return;
		}
		StringBuilder content = new StringBuilder("<h1>最新公告</h1>");
		synchronized (this) {
			if (hasNews) {
				content.append("<p>公告 #").append(newsSerial).append("，發佈於 ")
						.append(new SimpleDateFormat(NEWS_TIME_FORMAT, Locale.US).format(newsTime))
						.append(hasUnreadNews(account) ? "（未讀）" : "（已讀）").append("</p>");
			} else
				content.append("<p>目前沒有公告</p>");
		}
		sendText(exchange, 200, "text/html; charset=utf-8", page("最新公告", content.toString()));
	}

	// ------------------------------------------------------------- books

	private List<File> listBooks() {
		List<File> books = new ArrayList<File>();
		File[] files = booksFolder == null ? null : booksFolder.listFiles();
		if (files == null)
			return books;
		for (File file : files) {
			if (file.isFile() && !file.isHidden() && !Arrays.asList(IMAGE_EXTENSIONS).contains(extensionOf(file.getName())))
				books.add(file);
		}
		Collections.sort(books);
		return books;
	}

	private File findBook(String id) {
		for (File book : listBooks()) {
			if (baseName(book.getName()).equals(id))
				return book;
		}
		return null;
	}

	private File findCover(String id) {
		for (String extension : IMAGE_EXTENSIONS) {
			File cover = new File(booksFolder, id + "." + extension);
			if (cover.isFile())
				return cover;
		}
		return null;
	}

	private String bookApiUrl(String id) {
		return baseUrl + "api/File/download?id=" + encodeQuery(id);
	}

	private String coverUrl(String id) {
		return baseUrl + "api/File/cover?id=" + encodeQuery(id);
	}

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	private static String extensionOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	// ------------------------------------------------------------- helpers

	private String sessionAccount(HttpExchange exchange, Map<String, String> query) {
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		if (token != null) {
			token = token.trim();
			if (token.toLowerCase(Locale.US).startsWith("bearer "))
				token = token.substring("bearer ".length()).trim();
		}
		if (token == null || token.equals(""))
			token = query.get("token");
		if (token == null || token.equals(""))
			return null;
		String account = sessions.get(token);
		return account != null && accounts.containsKey(account) ? account : null;
	}

	private static String stringMember(JsonObject object, String name) {
		JsonElement element = object.get(name);
		if (element == null || element.isJsonNull())
			return null;
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<String, String>();
		if (text == null || text.equals(""))
			return form;
		for (String pair : text.split("&")) {
			if (pair.equals(""))
				continue;
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			try {
				form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				form.put(key, value);
			}
		}
		return form;
	}

	private static String encodePathSegment(String text) {
		return encodeQuery(text).replace("+", "%20");
	}

	private static String decodePathSegment(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return text;
		}
	}

	private static String httpDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	private static String page(String title, String content) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + html(title) + "</title></head><body>" + content + "</body></html>";
	}

	private static String html(String text) {
		return SoapService.escape(text);
	}

	private static String javaScript(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private void sendJson(HttpExchange exchange, int status, JsonElement answer) throws IOException {
		sendText(exchange, status, "application/json; charset=utf-8", gson.toJson(answer));
	}

	/**
	 * Starts the server: AppServer PORT BOOKS_FOLDER URL_SCHEME [ACCOUNT:PASSWORD[:NAME] ...],
	 * prints the base URL and runs until the process ends.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: AppServer PORT BOOKS_FOLDER URL_SCHEME [ACCOUNT:PASSWORD[:NAME] ...]");
			System.exit(2);
		}
		AppServer server = new AppServer(new File(args[1]), args[2]).start(Integer.parseInt(args[0]));
		for (int i = 3; i < args.length; i++) {
			String[] account = args[i].split(":", 3);
			if (account.length >= 2)
				server.addAccount(account[0], account[1], account.length > 2 ? account[2] : account[0]);
		}
		System.out.println(server.getBaseUrl());
		new CountDownLatch(1).await();
	}
}
