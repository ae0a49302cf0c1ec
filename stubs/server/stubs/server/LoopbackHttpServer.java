// What the HTTP stand-ins (AppServer, DropboxServer, DriveServer) share: the JDK's HttpServer on
// loopback with daemon threads, reading requests, writing answers and the helpers of a server
// that keeps its files in a folder.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 that answers every path with one handler.
 */
abstract class LoopbackHttpServer {
	protected final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private HttpServer httpServer = null;
	private ExecutorService executor = null;

	/**
	 * Starts listening on 127.0.0.1 at port (0 lets the system choose), handling every request
	 * with handler on daemon threads called name; returns "http://127.0.0.1:PORT".
	 */
	protected String listen(int port, String name, HttpHandler handler) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", handler);
		httpServer.start();
		return "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	public void stop() {
		if (httpServer != null)
			httpServer.stop(0);
		if (executor != null)
			executor.shutdownNow();
		httpServer = null;
		executor = null;
	}

	// ------------------------------------------------------------- requests and answers

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int read;
		while ((read = in.read(buffer)) >= 0)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/** contentType null sends no Content-Type; no data sends no body. */
	static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
		if (data.length > 0)
			exchange.getResponseBody().write(data);
	}

	static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	static String encodeQuery(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			return text;
		}
	}

	static String string(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	// ------------------------------------------------------------- the folder

	static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		if (!file.delete())
			throw new IOException("Can't delete " + file);
	}
}
