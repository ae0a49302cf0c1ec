/*
 * Stand-in for the vendor ("Leadconn") content cipher behind Config.lcde, which no registry serves and whose
 * format is not known: only the members the app calls. It serves the files under mycp_data_dir as they are,
 * without decrypting anything.
 */
package leadconn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentDecryptor {

	public String mycp_data_dir;

	public ContentDecryptor(String dataDir) {
		mycp_data_dir = dataDir;
	}

	private File file(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(mycp_data_dir, path);
	}

	/** The content of a file under the data folder, or null when it can't be read. */
	public InputStream get_path_content_inputstream(String path) {
		try {
			return new FileInputStream(file(path));
		} catch (IOException e) {
			return null;
		}
	}

	/** The content of a file under the data folder as text, or null when it can't be read. */
	public String get_path_content_text(String path) {
		try {
			return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** A URI a media player can open for a file under the data folder. */
	public String get_uri(String path) {
		return file(path).toURI().toString();
	}
}
