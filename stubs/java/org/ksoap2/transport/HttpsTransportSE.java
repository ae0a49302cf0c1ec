// Stand-in for the ksoap2 library (not served by Maven Central): only the members this app calls.
package org.ksoap2.transport;

/**
 * The HTTPS form of HttpTransportSE, built from host, port and path (which may carry a query):
 * posts to https://host:port/path. Certificates are checked by the process's default
 * HttpsURLConnection socket factory.
 */
public class HttpsTransportSE extends HttpTransportSE {

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		// A file without a leading slash gets one here; ksoap2 appends file after the port as
		// given.
		super("https://" + host + ":" + port + (file.startsWith("/") ? file : "/" + file), timeout);
	}
}
