// Stand-in for the app's own server (Config.HOST_URL): this part reads the multipart/form-data
// bodies that Web.HttpClient.setPost(params, fileFieldName, file, mediaType) sends, as the note
// upload (api/Drive/upload) does.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fields and files of one multipart/form-data body: plain fields by name, file parts by name
 * with their file name and bytes.
 */
public class MultipartForm {
	public final HashMap<String, String> fields = new HashMap<String, String>();
	public final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
	public final HashMap<String, String> fileNames = new HashMap<String, String>();

	/**
	 * Parses body with the boundary named in contentType. Returns null when the content type is
	 * not multipart or names no boundary.
	 */
	public static MultipartForm parse(String contentType, byte[] body) {
		if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/"))
			return null;
		String boundary = null;
		for (String item : contentType.split(";")) {
			item = item.trim();
			if (item.toLowerCase(Locale.US).startsWith("boundary=")) {
				boundary = item.substring("boundary=".length());
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2)
					boundary = boundary.substring(1, boundary.length() - 1);
			}
		}
		if (boundary == null || boundary.equals(""))
			return null;

		MultipartForm form = new MultipartForm();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int position = indexOf(body, delimiter, 0);
		while (position >= 0) {
			int partStart = position + delimiter.length;
			// "--" right after a delimiter closes the body
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-')
				break;
			partStart = skipLineBreak(body, partStart);
			int next = indexOf(body, delimiter, partStart);
			if (next < 0)
				break;
			// the line break before the next delimiter belongs to the delimiter
			int partEnd = next;
			if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n')
				partEnd -= 2;
			else if (partEnd >= 1 && body[partEnd - 1] == '\n')
				partEnd -= 1;
			form.addPart(body, partStart, partEnd);
			position = next;
		}
		return form;
	}

	private void addPart(byte[] body, int start, int end) {
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int split = indexOf(body, headerEnd, start);
		int contentStart = split + headerEnd.length;
		if (split < 0 || split > end) {
			headerEnd = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
			split = indexOf(body, headerEnd, start);
			contentStart = split + headerEnd.length;
			if (split < 0 || split > end)
				return;
		}
		String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		for (String line : headers.split("\r?\n")) {
			if (!line.toLowerCase(Locale.US).startsWith("content-disposition:"))
				continue;
			name = headerParameter(line, "name");
			fileName = headerParameter(line, "filename");
		}
		if (name == null)
			return;
		byte[] content = new byte[Math.max(0, end - contentStart)];
		System.arraycopy(body, contentStart, content, 0, content.length);
		if (fileName != null) {
			files.put(name, content);
			fileNames.put(name, fileName);
		} else
			fields.put(name, new String(content, StandardCharsets.UTF_8));
	}

	/**
	 * Reads name="value" (or name=value) from a Content-Disposition line.
	 */
	private static String headerParameter(String line, String parameter) {
		for (String item : line.split(";")) {
			item = item.trim();
			int equals = item.indexOf('=');
			if (equals <= 0 || !item.substring(0, equals).trim().equalsIgnoreCase(parameter))
				continue;
			String value = item.substring(equals + 1).trim();
			if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
				value = value.substring(1, value.length() - 1);
			return value;
		}
		return null;
	}

	private static int skipLineBreak(byte[] body, int position) {
		if (position + 1 < body.length && body[position] == '\r' && body[position + 1] == '\n')
			return position + 2;
		if (position < body.length && body[position] == '\n')
			return position + 1;
		return position;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
