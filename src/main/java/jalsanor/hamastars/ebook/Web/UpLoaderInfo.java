package jalsanor.hamastars.ebook.Web;

/**
 * One file for UpLoader: where it is sent, which local file, and its type (for example
 * "Android電子書" for a published book). After UpLoader.uploadFile the uploaded ones are handed
 * to the caller's finishHandler.
 */
public class UpLoaderInfo {
	/** address the file is posted to */
	public String url;
	/** local file */
	public String filePath;
	/** kind of file, sent along with it */
	public String type;
	/** the server's answer to the upload */
	public String result = "";

	/**
	 * result stays empty until uploadFile sets it, which it does only for the files the server
	 * took.
	 */
	public UpLoaderInfo(String url, String filePath, String type) {
		this.url = url;
		this.filePath = filePath;
		this.type = type;
	}
}
