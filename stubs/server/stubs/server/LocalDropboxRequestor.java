// Stand-in route to Dropbox: the served dropbox-core-sdk client sends its requests to
// https://api.dropboxapi.com and https://content.dropboxapi.com (fixed in DbxHost.DEFAULT); this
// requestor sends them to a DropboxServer on this machine instead, without changes to the app.
package stubs.server;

import java.io.IOException;
import java.lang.reflect.Field;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * An okhttp requestor for DbxRequestConfig that rewrites the two Dropbox API hosts to the base URL
 * of a DropboxServer and leaves every other URL as it is.
 */
public class LocalDropboxRequestor extends OkHttp3Requestor {
	private static final String[] DROPBOX_HOSTS = { "https://api.dropboxapi.com", "https://content.dropboxapi.com" };

	private final String baseUrl;

	/** @param baseUrl DropboxServer.getBaseUrl(), "http://127.0.0.1:PORT" */
	public LocalDropboxRequestor(String baseUrl) {
		super(OkHttp3Requestor.defaultOkHttpClient());
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	/**
	 * Puts a client for accessToken that talks to the server at baseUrl into the app's
	 * DropboxClientFactory (its private static sDbxClient), which keeps it through init(token)
	 * until logout() clears it. Call it before a Dropbox screen starts and again after a logout.
	 */
	public static void install(String baseUrl, String accessToken) throws ReflectiveOperationException {
		Class<?> factory = Class.forName("jalsanor.hamastars.ebook.Dropbox.DropboxClientFactory");
		Field client = factory.getDeclaredField("sDbxClient");
		client.setAccessible(true);
		client.set(null, new DbxClientV2(DbxRequestConfig.newBuilder("dropboxClientID")
				.withHttpRequestor(new LocalDropboxRequestor(baseUrl)).build(), accessToken));
	}

	private String rewrite(String url) {
		for (String host : DROPBOX_HOSTS) {
			// Only a URL that starts with one of the two Dropbox hosts and a slash is rewritten;
			// OkHttp3Requestor itself sends every URL unchanged.
			if (url.startsWith(host + "/"))
				return baseUrl + url.substring(host.length());
		}
		return url;
	}

	@Override
	public HttpRequestor.Response doGet(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
		return super.doGet(rewrite(url), headers);
	}

	@Override
	public HttpRequestor.Uploader startPost(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
		return super.startPost(rewrite(url), headers);
	}

	@Override
	public HttpRequestor.Uploader startPut(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
		return super.startPut(rewrite(url), headers);
	}
}
