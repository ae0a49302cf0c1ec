// Stand-in for Dropbox (API v2: api.dropboxapi.com and content.dropboxapi.com), which can't be had
// here. It runs on loopback with the JDK's HttpServer, keeps the account's files in a folder on this
// machine and answers the requests the served dropbox-core-sdk client makes for the note jobs, with
// Dropbox's JSON shapes and errors. LocalDropboxRequestor routes the client to it.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Dropbox on 127.0.0.1. The root folder given to the constructor is the account's Dropbox root;
 * a Dropbox path "/a/b" is the file or folder a/b below it. As on Dropbox, path components match
 * names in any case, and a new item keeps the case it was given.
 * <p>
 * Every request is a POST with "Authorization: Bearer TOKEN" (any token is taken; without one the
 * answer is 400). Errors that Dropbox reports as a route error come as 409 with
 * {"error_summary","error"}, the shapes the SDK parses.
 * <ul>
 * <li>/2/files/list_folder {"path" ("" = root), "recursive"}: {"entries","cursor","has_more":false};
 * entries sorted by name, each folder's contents after it when recursive. Errors path/not_found, path/not_folder, path/malformed_path.</li>
 * <li>/2/files/create_folder_v2 {"path","autorename"}: {"metadata":folder}; missing parent folders
 * are made. An existing item gives path/conflict/folder (or file), a file above it
 * path/conflict/file_ancestor; with autorename the name gets " (1)", " (2)"...</li>
 * <li>/2/files/delete_v2 {"path"}: {"metadata":item} of the file or folder (with its contents)
 * removed. Errors path_lookup/not_found, path_write/disallowed_name (the root).</li>
 * <li>/2/files/upload, Dropbox-API-Arg {"path","mode" ("add", "overwrite" or
 * {".tag":"update","update":rev}),"autorename","client_modified","strict_conflict"}, body = the
 * bytes: file metadata; missing parent folders are made. "add", and "update" with a rev other than
 * the file's, give path/conflict/file when a different file is there (with autorename the new
 * file gets " (1)"... instead), unless the contents are the same and strict_conflict is false; a
 * folder there gives path/conflict/folder, a file above it path/conflict/file_ancestor.</li>
 * <li>/2/files/download, Dropbox-API-Arg {"path","rev"}: the bytes, with the file metadata in the
 * Dropbox-API-Result header. A rev other than the file's current one gives path/not_found, a
 * folder path/not_file.</li>
 * </ul>
 * File metadata: ".tag","name","id","client_modified","server_modified" (the file's time),
 * "rev" (16 hex digits of the contents' SHA-256, so it changes with the contents),"size",
 * "path_lower","path_display","is_downloadable". An id is "id:" and a hash of the lower-case
 * path.
 */
public class DropboxServer extends LoopbackHttpServer {
	private final File root;
	private String baseUrl = null;

	/** A route error, answered with 409. */
	private static class RouteError extends Exception {
		final JsonObject error;

		/** tags: the nested tags of the error, outermost first, e.g. "path", "not_found". */
		RouteError(String... tags) {
			this(String.join("/", tags), union(tags));
		}

		RouteError(String summary, JsonObject error) {
			super(summary + "/");
			this.error = error;
		}

		/** Unions nested in unions: {".tag":A,"A":{".tag":B,"B":{...}}}. */
		static JsonObject union(String... tags) {
			JsonObject inner = null;
			for (int i = tags.length - 1; i >= 0; i--) {
				JsonObject outer = new JsonObject();
				outer.addProperty(".tag", tags[i]);
				if (inner != null)
					outer.add(tags[i], inner);
				inner = outer;
			}
			return inner;
		}
	}

	/** A path split into its components, with the names found on disk where they exist. */
	private static class Resolved {
		File file;
		String display;
		// the last component as the request gave it
		String given;
		// whether some folder above is a file
		boolean fileAncestor;
	}

	/** @param root the folder that holds the account's files */
	public DropboxServer(File root) {
		this.root = root;
	}

	/**
	 * Starts listening on 127.0.0.1 at port (0 lets the system choose) and returns this server.
	 */
	public DropboxServer start(int port) throws IOException {
		root.mkdirs();
		baseUrl = listen(port, "DropboxServer", this::handle);
		return this;
	}

	/**
	 * "http://127.0.0.1:PORT" (no trailing slash), which takes the place of both
	 * https://api.dropboxapi.com and https://content.dropboxapi.com.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	// ------------------------------------------------------------- requests

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String route = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
				exchange.getResponseHeaders().set("Allow", "POST");
				sendText(exchange, 405, "Use POST for " + route + ".");
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Any bearer token is accepted here; Dropbox answers 401 for a token that is invalid
			// or expired.
			if (authorization == null || !authorization.startsWith("Bearer ") || authorization.trim().length() <= "Bearer".length()) {
				sendText(exchange, 400, "Error in call to API function \"" + route.substring(1)
						+ "\": Must provide HTTP header \"Authorization\" or URL parameter \"authorization\".");
				return;
			}
			boolean content = route.equals("/2/files/upload") || route.equals("/2/files/download");
			JsonObject arg;
			try {
				String text = content ? contentArg(exchange) : new String(body, StandardCharsets.UTF_8);
				arg = JsonParser.parseString(text == null || text.trim().equals("") ? "null" : text).getAsJsonObject();
			} catch (RuntimeException e) {
				sendText(exchange, 400, "Error in call to API function \"" + route.substring(1)
						+ "\": could not decode input as JSON");
				return;
			}
			try {
				synchronized (this) {
					switch (route) {
					case "/2/files/list_folder":
						sendJson(exchange, listFolder(arg));
						return;
					case "/2/files/create_folder_v2":
						sendJson(exchange, createFolder(arg));
						return;
					case "/2/files/delete_v2":
						sendJson(exchange, delete(arg));
						return;
					case "/2/files/upload":
						sendJson(exchange, upload(arg, body));
						return;
					case "/2/files/download":
						download(exchange, arg);
						return;
					default:
						sendText(exchange, 404, "Unknown API function: \"" + route.substring(1) + "\"");
					}
				}
			} catch (RouteError e) {
				JsonObject answer = new JsonObject();
				answer.addProperty("error_summary", e.getMessage() + "..");
				answer.add("error", e.error);
				send(exchange, 409, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			sendText(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	/** The argument of a content call: the Dropbox-API-Arg header, or the "arg" URL parameter. */
	private static String contentArg(HttpExchange exchange) throws IOException {
		String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		String query = exchange.getRequestURI().getRawQuery();
		if (arg == null && query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("arg="))
					arg = URLDecoder.decode(pair.substring(4), "UTF-8");
			}
		}
		return arg;
	}

	private JsonObject listFolder(JsonObject arg) throws RouteError, IOException {
		Resolved folder = resolve(string(arg, "path"));
		if (folder == null)
			throw new RouteError("path", "malformed_path");
		if (!folder.file.exists())
			throw new RouteError("path", "not_found");
		if (!folder.file.isDirectory())
			throw new RouteError("path", "not_folder");
		JsonArray entries = new JsonArray();
		boolean recursive = arg.has("recursive") && arg.get("recursive").getAsBoolean();
		addEntries(entries, folder.file, folder.display, recursive);
		JsonObject answer = new JsonObject();
		answer.add("entries", entries);
		// the cursor names the folder listed; nothing here continues from it
		answer.addProperty("cursor", "AAE" + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(folder.display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
		// has_more is always false here, so the whole folder comes in one answer; Dropbox may
		// split a long listing into pages with has_more true, which the client follows with
		// /2/files/list_folder/continue, a route this server answers with 404.
		answer.addProperty("has_more", false);
		return answer;
	}

	private void addEntries(JsonArray entries, File folder, String display, boolean recursive) throws IOException {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (File child : children) {
			String childDisplay = display + "/" + child.getName();
			entries.add(metadata(child, childDisplay));
			if (recursive && child.isDirectory())
				addEntries(entries, child, childDisplay, true);
		}
	}

	private JsonObject createFolder(JsonObject arg) throws RouteError, IOException {
		Resolved target = resolve(string(arg, "path"));
		if (target == null)
			throw new RouteError("path", "malformed_path");
		if (target.file.equals(root))
			throw new RouteError("path", "disallowed_name");
		if (target.fileAncestor)
			throw new RouteError("path", "conflict", "file_ancestor");
		if (target.file.exists()) {
			if (!(arg.has("autorename") && arg.get("autorename").getAsBoolean()))
				throw new RouteError("path", "conflict", target.file.isDirectory() ? "folder" : "file");
			rename(target);
		}
		if (!target.file.mkdirs())
			throw new IOException("Can't make " + target.file);
		JsonObject answer = new JsonObject();
		answer.add("metadata", metadata(target.file, target.display));
		return answer;
	}

	private JsonObject delete(JsonObject arg) throws RouteError, IOException {
		Resolved target = resolve(string(arg, "path"));
		if (target == null)
			throw new RouteError("path_lookup", "malformed_path");
		if (target.file.equals(root))
			throw new RouteError("path_write", "disallowed_name");
		if (!target.file.exists())
			throw new RouteError("path_lookup", "not_found");
		JsonObject metadata = metadata(target.file, target.display);
		deleteTree(target.file);
		JsonObject answer = new JsonObject();
		answer.add("metadata", metadata);
		return answer;
	}

	private JsonObject upload(JsonObject arg, byte[] data) throws RouteError, IOException {
		Resolved target = resolve(string(arg, "path"));
		if (target == null)
			throw uploadError("malformed_path");
		if (target.file.equals(root))
			throw uploadError("disallowed_name");
		if (target.fileAncestor)
			throw uploadError("conflict", "file_ancestor");
		String mode = "add";
		String updateRev = null;
		JsonElement modeElement = arg.get("mode");
		if (modeElement != null && modeElement.isJsonPrimitive()) {
			mode = modeElement.getAsString();
		} else if (modeElement != null && modeElement.isJsonObject()) {
			mode = string(modeElement.getAsJsonObject(), ".tag");
			updateRev = string(modeElement.getAsJsonObject(), "update");
		}
		boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
		boolean strictConflict = arg.has("strict_conflict") && arg.get("strict_conflict").getAsBoolean();
		if (target.file.isDirectory()) {
			if (!autorename)
				throw uploadError("conflict", "folder");
			rename(target);
		} else if (target.file.exists() && !mode.equals("overwrite")) {
			String currentRev = rev(target.file);
			if (mode.equals("update") && currentRev.equals(updateRev)) {
				// replaces the revision it names
			} else if (!strictConflict && currentRev.equals(rev(data))) {
				// the same contents: Dropbox keeps the file as it is
				return metadata(target.file, target.display);
			} else if (autorename) {
				rename(target);
			} else {
				throw uploadError("conflict", "file");
			}
		} else if (!target.file.exists() && mode.equals("update") && strictConflict) {
			throw uploadError("conflict", "file");
		}
		File parent = target.file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Can't make " + parent);
		File part = File.createTempFile(".upload", ".part", parent);
		try {
			Files.write(part.toPath(), data);
			Files.move(part.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			part.delete();
		}
		if (arg.has("client_modified") && !arg.get("client_modified").isJsonNull()) {
			try {
				target.file.setLastModified(dateFormat().parse(arg.get("client_modified").getAsString()).getTime());
			} catch (ParseException e) {
				// the time of the upload stays
			}
		}
		return metadata(target.file, target.display);
	}

	/**
	 * UploadError "path": its value is a struct, so its fields stand beside the tag: the write error
	 * under "reason", and the session the bytes went to.
	 */
	private static RouteError uploadError(String... writeErrorTags) {
		JsonObject error = new JsonObject();
		error.addProperty(".tag", "path");
		error.add("reason", RouteError.union(writeErrorTags));
		error.addProperty("upload_session_id", UUID.randomUUID().toString());
		return new RouteError("path/" + String.join("/", writeErrorTags), error);
	}

	private void download(HttpExchange exchange, JsonObject arg) throws RouteError, IOException {
		Resolved target = resolve(string(arg, "path"));
		if (target == null)
			throw new RouteError("path", "malformed_path");
		if (!target.file.exists())
			throw new RouteError("path", "not_found");
		if (target.file.isDirectory())
			throw new RouteError("path", "not_file");
		String rev = string(arg, "rev");
		// A rev of an earlier version gives path/not_found here, while Dropbox returns the bytes
		// of that earlier revision.
		if (rev != null && !rev.equals(rev(target.file)))
			throw new RouteError("path", "not_found");
		byte[] data = Files.readAllBytes(target.file.toPath());
		exchange.getResponseHeaders().set("Dropbox-API-Result", asciiJson(metadata(target.file, target.display)));
		send(exchange, 200, "application/octet-stream", data);
	}

	// ------------------------------------------------------------- the folder

	/**
	 * Finds path below the root; null when the path is malformed (not starting with "/", or with
	 * an empty, "." or ".." component).
	 */
	private Resolved resolve(String path) {
		Resolved resolved = new Resolved();
		resolved.file = root;
		resolved.display = "";
		if (path == null || path.equals("") || path.equals("/"))
			return resolved;
		String[] names = path.split("/", -1);
		boolean malformed = !path.startsWith("/");
		for (int i = 1; i < names.length && !malformed; i++)
			malformed = names[i].equals("") || names[i].equals(".") || names[i].equals("..") || names[i].indexOf('\0') >= 0;
		if (malformed)
			return null;
		for (int i = 1; i < names.length; i++) {
			if (resolved.file.isFile())
				resolved.fileAncestor = true;
			String name = names[i];
			resolved.given = name;
			File[] children = resolved.file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
						name = child.getName();
						break;
					}
				}
			}
			resolved.file = new File(resolved.file, name);
			resolved.display = resolved.display + "/" + name;
		}
		return resolved;
	}

	/**
	 * Gives target the first free name "name (N).ext" in its folder, from the name the request gave,
	 * as Dropbox's autorename.
	 */
	private void rename(Resolved target) {
		String name = target.given;
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String parentDisplay = target.display.substring(0, target.display.lastIndexOf('/'));
		for (int n = 1;; n++) {
			String candidate = base + " (" + n + ")" + extension;
			File file = new File(target.file.getParentFile(), candidate);
			if (!exists(file)) {
				target.file = file;
				target.display = parentDisplay + "/" + candidate;
				return;
			}
		}
	}

	/** Whether a name is taken in the file's folder, in any case. */
	private static boolean exists(File file) {
		String[] names = file.getParentFile().list();
		if (names == null)
			return false;
		for (String name : names) {
			if (name.equalsIgnoreCase(file.getName()))
				return true;
		}
		return false;
	}

	private JsonObject metadata(File file, String display) throws IOException {
		JsonObject metadata = new JsonObject();
		metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
		metadata.addProperty("name", file.getName());
		metadata.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(sha256(display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 22));
		if (file.isFile()) {
			String time = dateFormat().format(new Date(file.lastModified()));
			metadata.addProperty("client_modified", time);
			// server_modified is the file's last-modified time, which an upload's client_modified
			// sets; on Dropbox it is the time the server stored the file.
			metadata.addProperty("server_modified", time);
			metadata.addProperty("rev", rev(file));
			metadata.addProperty("size", file.length());
		}
		metadata.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
		metadata.addProperty("path_display", display);
		if (file.isFile())
			metadata.addProperty("is_downloadable", true);
		return metadata;
	}

	private static String rev(File file) throws IOException {
		return rev(Files.readAllBytes(file.toPath()));
	}

	private static String rev(byte[] data) {
		StringBuilder rev = new StringBuilder();
		byte[] hash = sha256(data);
		for (int i = 0; i < 8; i++)
			rev.append(String.format("%02x", hash[i] & 0xff));
		return rev.toString();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	// ------------------------------------------------------------- answers

	/** JSON for a header: characters outside ASCII written as \\uXXXX, as Dropbox does. */
	private String asciiJson(JsonElement element) {
		String json = gson.toJson(element);
		StringBuilder ascii = new StringBuilder();
		for (char c : json.toCharArray()) {
			if (c >= 0x20 && c < 0x7f)
				ascii.append(c);
			else
				ascii.append(String.format("\\u%04x", (int) c));
		}
		return ascii.toString();
	}

	private void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
		send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		sendText(exchange, status, "text/plain; charset=utf-8", text);
	}

	/**
	 * Starts the server: DropboxServer PORT FOLDER, prints the base URL and runs until the process
	 * ends.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DropboxServer PORT FOLDER");
			System.exit(2);
		}
		DropboxServer server = new DropboxServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}
}
