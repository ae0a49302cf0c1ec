// Stand-in for the ksoap2 library (not served by Maven Central): only the members this app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 over HTTP: POSTs the envelope as text/xml with a SOAPAction header to the URL and
 * reads the reply into the envelope. A reply that is a SOAP Fault (HTTP 500 from .NET services)
 * throws; any other non-2xx status throws too.
 */
public class HttpTransportSE {
	protected final String url;
	protected final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.createRequestData();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 gives the action as a quoted URI.
			connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			connection.setRequestProperty("Accept", "text/xml");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try {
				envelope.parseResponse(in);
			} catch (XmlPullParserException e) {
				// An error page that is not a SOAP envelope is reported by its status.
				if (!ok)
					throw new IOException("HTTP request failed, HTTP status: " + status);
				throw e;
			} finally {
				in.close();
			}
			// ksoap2 keeps a Fault reply in bodyIn, and getResponse then throws it as SoapFault;
			// this stub throws IOException for any non-2xx status.
			if (!ok)
				throw new IOException("HTTP request failed, HTTP status: " + status);
		} finally {
			connection.disconnect();
		}
	}
}
