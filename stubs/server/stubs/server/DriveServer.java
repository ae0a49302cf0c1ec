// Stand-in for Google Drive (API v3 at https://www.googleapis.com/), which can't be had here. It runs
// on loopback with the JDK's HttpServer, keeps the drive's files in a folder on this machine and
// answers the requests the served google-api-services-drive client makes for the note jobs, with
// Drive's JSON shapes and errors. A client reaches it through Drive.Builder.setRootUrl(getBaseUrl()).
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Google Drive on 127.0.0.1. The root folder given to the constructor is "My Drive" (id "root"),
 * and the drive's folders and files are folders and files below it. An item's id is its path
 * below the root in URL-safe Base64, so it stays the same while the item is there. A file's
 * MIME type is the one it was uploaded with (kept while the server runs), else a guess from its
 * extension (.xml: text/xml); a folder's is application/vnd.google-apps.folder. Drive allows two
 * items of one name in a folder: the second is stored on disk as "name (2)" and listed under the
 * name it was given while the server runs.
 * <p>
 * Request bodies may be gzip-encoded (Content-Encoding: gzip), as the client sends them. Errors
 * come as {"error":{"code","message","errors":[{"domain","reason","message"}]}}. Paths are taken
 * from the base URL (getBaseUrl(), the client's root URL):
 * <ul>
 * <li>GET drive/v3/files ?q, pageSize (1-1000, 100 if none), pageToken: {"kind":"drive#fileList",
 * "incompleteSearch":false,"files":[{"kind","id","name","mimeType"}], "nextPageToken" when more}
 * sorted by name. q: terms joined with "and": 'ID' in parents (the whole drive if none),
 * trashed=false|true (nothing is kept in a trash), mimeType = or != 'T', name = 'N',
 * name contains 'N'. Anything else: 400 invalid.</li>
 * <li>POST drive/v3/files {"name","mimeType","parents":[ID]} (no parents, [] or [null]: the root):
 * makes the folder, or an empty file; answers the new item. Unknown parent: 404; a file as
 * parent: 400.</li>
 * <li>POST upload/drive/v3/files?uploadType=resumable with the same metadata (type also from
 * X-Upload-Content-Type): 200 with Location: the session URL. PUT to it with the bytes
 * (Content-Range "bytes A-B/TOTAL" or "bytes * /TOTAL", or none for all at once): 308 with
 * Range while parts are missing, then the new file. Other upload types: 400.</li>
 * <li>GET drive/v3/files/ID: the item; ?alt=media (also under download/drive/v3/files/ID): the
 * bytes, 403 fileNotDownloadable for a folder.</li>
 * <li>DELETE drive/v3/files/ID: 204, the item and everything in it removed. The root: 403.</li>
 * </ul>
 * An unknown id gives 404 notFound.
 */
public class DriveServer extends LoopbackHttpServer {
	public static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	private static final String ROOT_ID = "root";
	private static final int DEFAULT_PAGE_SIZE = 100;
	private static final String[] TYPES = { "xml", "text/xml", "txt", "text/plain", "htm", "text/html",
			"html", "text/html", "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "jpeg",
			"image/jpeg", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4",
			"3gp", "video/3gpp", "mov", "video/quicktime", "avi", "video/x-msvideo", "mp3", "audio/mpeg",
			"zip", "application/zip", "pdf", "application/pdf", "doc", "application/msword", "docx",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "ppt",
			"application/vnd.ms-powerpoint", "pptx",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation" };
	private static final Pattern TERM = Pattern.compile(
			"\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false)"
					+ "|(mimeType|name)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)')\\s*",
			Pattern.CASE_INSENSITIVE);

	private final File root;
	private String baseUrl = null;

	// path below the root -> name given, where the disk name differs
	private final Map<String, String> names = new HashMap<String, String>();
	// path below the root -> MIME type the file was uploaded with
	private final Map<String, String> types = new HashMap<String, String>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();

	/** An answer other than success: status, reason and message as Drive gives them. */
	private static class DriveError extends Exception {
		final int code;
		final String reason;

		DriveError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	/** A resumable upload session: the new file's place and the bytes received so far. */
	private static class Upload {
		File parent;
		String name;
		String mimeType;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/** @param root the folder that holds the drive's files */
	public DriveServer(File root) {
		this.root = root;
	}

	/**
	 * Starts listening on 127.0.0.1 at port (0 lets the system choose) and returns this server.
	 */
	public DriveServer start(int port) throws IOException {
		root.mkdirs();
		baseUrl = listen(port, "DriveServer", this::handle) + "/";
		return this;
	}

	/** "http://127.0.0.1:PORT/", the root URL for Drive.Builder.setRootUrl. */
	public String getBaseUrl() {
		return baseUrl;
	}

	// ------------------------------------------------------------- requests

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod().toUpperCase(Locale.US);
			byte[] body = readAll(exchange.getRequestBody());
			String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			if (encoding != null && encoding.trim().equalsIgnoreCase("gzip"))
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			try {
				synchronized (this) {
					route(exchange, method, path, query, body);
				}
			} catch (DriveError e) {
				sendError(exchange, e);
			}
		} catch (Exception e) {
			sendError(exchange, new DriveError(500, "backendError", e.toString()));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body) throws DriveError, IOException {
		if (path.equals("/drive/v3/files")) {
			if (method.equals("GET"))
				sendJson(exchange, 200, list(query));
			else if (method.equals("POST"))
			{
				JsonObject metadata = metadata(body);
				sendJson(exchange, 200, create(parentOf(metadata), string(metadata, "name"), string(metadata, "mimeType"), null));
			}
			else
				throw new DriveError(405, "methodNotAllowed", "Method not allowed: " + method);
		} else if (path.equals("/upload/drive/v3/files")) {
			if (method.equals("POST") && "resumable".equals(query.get("uploadType")) && query.get("upload_id") == null)
				startUpload(exchange, metadata(body));
			else if (method.equals("PUT") && query.get("upload_id") != null)
				continueUpload(exchange, query.get("upload_id"), body);
			else
				throw new DriveError(400, "badRequest", "Unsupported upload: " + method + " uploadType=" + query.get("uploadType"));
		} else if (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) {
			String id = path.substring(path.lastIndexOf('/') + 1);
			File file = find(id);
			if (method.equals("GET") && ("media".equals(query.get("alt")) || path.startsWith("/download/"))) {
				if (file.isDirectory())
					throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
				send(exchange, 200, type(file), Files.readAllBytes(file.toPath()));
			} else if (method.equals("GET")) {
				sendJson(exchange, 200, item(file));
			} else if (method.equals("DELETE")) {
				if (file.equals(root))
					throw new DriveError(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
				forget(file);
				deleteTree(file);
				send(exchange, 204, null, new byte[0]);
			} else {
				throw new DriveError(405, "methodNotAllowed", "Method not allowed: " + method);
			}
		} else {
			throw new DriveError(404, "notFound", "Not Found");
		}
	}

	private JsonObject list(Map<String, String> query) throws DriveError {
		int pageSize = DEFAULT_PAGE_SIZE;
		int offset = 0;
		try {
			if (query.get("pageSize") != null)
				pageSize = Integer.parseInt(query.get("pageSize"));
		} catch (NumberFormatException e) {
			pageSize = 0;
		}
		if (pageSize < 1 || pageSize > 1000)
			throw new DriveError(400, "invalid", "Invalid value '" + query.get("pageSize") + "'. Values must be within the range: [1, 1000]");
		try {
			if (query.get("pageToken") != null)
				offset = Integer.parseInt(query.get("pageToken"));
		} catch (NumberFormatException e) {
			offset = -1;
		}
		if (offset < 0)
			throw new DriveError(400, "invalid", "Invalid Value");

		// the terms of q: parents, and tests on each item
		File parent = null;
		boolean unknownParent = false;
		boolean trashed = false;
		List<String[]> tests = new ArrayList<String[]>();
		String q = query.get("q");
		if (q != null && !q.trim().equals("")) {
			for (String term : splitAnd(q)) {
				Matcher matcher = TERM.matcher(term);
				// Any term Drive accepts beyond these four, such as modifiedTime or fullText,
				// gives 400 invalid here.
				if (!matcher.matches())
					throw new DriveError(400, "invalid", "Invalid Value");
				if (matcher.group(1) != null) {
					String parentId = unquote(matcher.group(1));
					parent = parentId.equals(ROOT_ID) ? root : fileOf(parentId);
					// an unknown parent simply has no children
					unknownParent |= parent == null;
				} else if (matcher.group(2) != null) {
					trashed |= matcher.group(2).equalsIgnoreCase("true");
				} else {
					tests.add(new String[] { matcher.group(3).toLowerCase(Locale.US), matcher.group(4).toLowerCase(Locale.US), unquote(matcher.group(5)) });
				}
			}
		}

		List<File> found = new ArrayList<File>();
		// With trashed=true the list is always empty here, since a delete removes items at once.
		// Drive lists the items that were moved to its trash.
		if (!trashed && !unknownParent) {
			if (parent != null) {
				File[] children = parent.isDirectory() ? parent.listFiles() : null;
				if (children != null)
					found.addAll(Arrays.asList(children));
			} else {
				collect(root, found);
			}
		}
		for (Iterator<File> iterator = found.iterator(); iterator.hasNext();) {
			File file = iterator.next();
			for (String[] test : tests) {
				String value = test[0].equals("name") ? name(file) : type(file);
				boolean match = test[1].equals("contains") ? value.contains(test[2]) : value.equals(test[2]);
				if (match == test[1].equals("!=")) {
					iterator.remove();
					break;
				}
			}
		}
		found.sort((a, b) -> {
			int order = name(a).compareToIgnoreCase(name(b));
			return order != 0 ? order : a.getName().compareTo(b.getName());
		});

		JsonArray files = new JsonArray();
		for (int i = offset; i < found.size() && i < offset + pageSize; i++)
			files.add(item(found.get(i)));
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", "drive#fileList");
		if (offset + pageSize < found.size())
			answer.addProperty("nextPageToken", String.valueOf(offset + pageSize));
		answer.addProperty("incompleteSearch", false);
		answer.add("files", files);
		return answer;
	}

	private static void collect(File folder, List<File> found) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			found.add(child);
			collect(child, found);
		}
	}

	/** Makes an item in parent; data null makes a folder (by its type) or an empty file. */
	private JsonObject create(File parent, String name, String mimeType, byte[] data) throws IOException {
		if (name == null)
			name = "Untitled";
		File file = place(parent, name);
		if (FOLDER_TYPE.equals(mimeType) && data == null) {
			if (!file.mkdir())
				throw new IOException("Can't make " + file);
		} else {
			Files.write(file.toPath(), data == null ? new byte[0] : data);
			if (mimeType != null && !mimeType.contains("*") && !mimeType.equals(FOLDER_TYPE))
				types.put(key(file), mimeType);
		}
		if (!file.getName().equals(name))
			names.put(key(file), name);
		return item(file);
	}

	private void startUpload(HttpExchange exchange, JsonObject metadata) throws DriveError, IOException {
		Upload upload = new Upload();
		upload.parent = parentOf(metadata);
		upload.name = string(metadata, "name");
		upload.mimeType = string(metadata, "mimeType");
		if (upload.mimeType == null)
			upload.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
		String id = UUID.randomUUID().toString().replace("-", "");
		uploads.put(id, upload);
		exchange.getResponseHeaders().set("Location", baseUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
		send(exchange, 200, null, new byte[0]);
	}

	private void continueUpload(HttpExchange exchange, String id, byte[] body) throws DriveError, IOException {
		Upload upload = uploads.get(id);
		if (upload == null)
			throw new DriveError(404, "notFound", "No upload session " + id);
		if (upload.mimeType == null)
			upload.mimeType = exchange.getRequestHeaders().getFirst("Content-Type");
		long total = -1;
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		Matcher matcher = range == null ? null : Pattern.compile("bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(range.trim());
		if (matcher != null && !matcher.matches())
			throw new DriveError(400, "badContentRange", "Invalid Content-Range: " + range);
		if (matcher != null && !matcher.group(3).equals("*"))
			total = Long.parseLong(matcher.group(3));
		long start = matcher == null || matcher.group(1) == null ? upload.data.size() : Long.parseLong(matcher.group(1));
		if (start <= upload.data.size()) {
			// bytes already held are not taken twice
			int skip = (int) (upload.data.size() - start);
			if (skip < body.length)
				upload.data.write(body, skip, body.length - skip);
		}
		if (matcher == null || upload.data.size() == total) {
			uploads.remove(id);
			if (!upload.parent.isDirectory())
				throw new DriveError(404, "notFound", "File not found: " + id(upload.parent) + ".");
			sendJson(exchange, 200, create(upload.parent, upload.name, upload.mimeType, upload.data.toByteArray()));
			return;
		}
		if (upload.data.size() > 0)
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
		send(exchange, 308, null, new byte[0]);
	}

	// ------------------------------------------------------------- the folder

	private File parentOf(JsonObject metadata) throws DriveError {
		JsonElement parents = metadata.get("parents");
		if (parents == null || !parents.isJsonArray() || parents.getAsJsonArray().size() == 0
				|| parents.getAsJsonArray().get(0).isJsonNull())
			return root;
		if (parents.getAsJsonArray().size() > 1)
			throw new DriveError(403, "cannotAddParent", "Increasing the number of parents is not allowed.");
		File parent = find(parents.getAsJsonArray().get(0).getAsString());
		if (!parent.isDirectory())
			throw new DriveError(400, "invalid", "The parent is not a folder.");
		return parent;
	}

	/** A free place in parent for an item called name: the name made safe for the disk, and unused. */
	private static File place(File parent, String name) {
		String diskName = name.replace('/', '_').replace('\0', '_');
		if (diskName.equals("") || diskName.equals(".") || diskName.equals(".."))
			diskName = "_" + diskName;
		File file = new File(parent, diskName);
		int dot = diskName.lastIndexOf('.');
		String base = dot > 0 ? diskName.substring(0, dot) : diskName;
		String extension = dot > 0 ? diskName.substring(dot) : "";
		for (int n = 2; file.exists(); n++)
			file = new File(parent, base + " (" + n + ")" + extension);
		return file;
	}

	/** The item with id, or 404. */
	private File find(String id) throws DriveError {
		File file = id.equals(ROOT_ID) ? root : fileOf(id);
		if (file == null)
			throw new DriveError(404, "notFound", "File not found: " + id + ".");
		return file;
	}

	/** The item with id, or null. */
	private File fileOf(String id) {
		String key;
		try {
			key = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		File file = root;
		for (String name : key.split("/", -1)) {
			if (name.equals("") || name.equals(".") || name.equals(".."))
				return null;
			file = new File(file, name);
		}
		return file.exists() ? file : null;
	}

	/** The path of file below the root, with "/". */
	private String key(File file) {
		String key = file.getName();
		for (File parent = file.getParentFile(); parent != null && !parent.equals(root); parent = parent.getParentFile())
			key = parent.getName() + "/" + key;
		return key;
	}

	private String id(File file) {
		return file.equals(root) ? ROOT_ID : Base64.getUrlEncoder().withoutPadding().encodeToString(key(file).getBytes(StandardCharsets.UTF_8));
	}

	private String name(File file) {
		if (file.equals(root))
			return "My Drive";
		String name = names.get(key(file));
		return name != null ? name : file.getName();
	}

	private String type(File file) {
		if (file.isDirectory())
			return FOLDER_TYPE;
		String type = types.get(key(file));
		if (type != null)
			return type;
		String name = file.getName().toLowerCase(Locale.US);
		String extension = name.substring(name.lastIndexOf('.') + 1);
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(extension))
				return TYPES[i + 1];
		}
		return "application/octet-stream";
	}

	/**
	 * An item always carries these four fields and no more, because the fields parameter is
	 * ignored here. Drive answers only the fields that parameter names.
	 */
	private JsonObject item(File file) {
		JsonObject item = new JsonObject();
		item.addProperty("kind", "drive#file");
		item.addProperty("id", id(file));
		item.addProperty("name", name(file));
		item.addProperty("mimeType", type(file));
		return item;
	}

	/** Drops what is kept about file and everything in it. */
	private void forget(File file) {
		String key = key(file);
		for (Map<String, String> map : Arrays.asList(names, types))
			map.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"));
	}

	// ------------------------------------------------------------- parsing

	private static JsonObject metadata(byte[] body) throws DriveError {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.equals(""))
			return new JsonObject();
		try {
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new DriveError(400, "parseError", "Parse Error");
		}
	}

	/** q split at each "and" that stands outside quotes. */
	private static List<String> splitAnd(String q) {
		List<String> terms = new ArrayList<String>();
		StringBuilder term = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < q.length(); i++) {
			char c = q.charAt(i);
			if (quoted && c == '\\' && i + 1 < q.length()) {
				term.append(c).append(q.charAt(++i));
				continue;
			}
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
				terms.add(term.toString());
				term.setLength(0);
				i += 4;
				continue;
			}
			term.append(c);
		}
		terms.add(term.toString());
		return terms;
	}

	private static String unquote(String text) {
		return text.replaceAll("\\\\(.)", "$1");
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return query;
	}

	// ------------------------------------------------------------- answers

	private void sendError(HttpExchange exchange, DriveError e) throws IOException {
		JsonObject detail = new JsonObject();
		detail.addProperty("domain", "global");
		detail.addProperty("reason", e.reason);
		detail.addProperty("message", e.getMessage());
		JsonArray errors = new JsonArray();
		errors.add(detail);
		JsonObject error = new JsonObject();
		error.addProperty("code", e.code);
		error.addProperty("message", e.getMessage());
		error.add("errors", errors);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		sendJson(exchange, e.code, answer);
	}

	private void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts the server: DriveServer PORT FOLDER, prints the base URL and runs until the process
	 * ends.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DriveServer PORT FOLDER");
			System.exit(2);
		}
		DriveServer server = new DriveServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}
}
