// Stand-in for the ksoap2 library (not served by Maven Central): only the members this app calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * A SOAP envelope: writes the request document around bodyOut and reads the reply document into
 * bodyIn. A SOAP Fault in the reply is thrown as an IOException.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document, UTF-8 encoded. */
	public byte[] createRequestData() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		writeBody(out);
		out.append("</soap:Body></soap:Envelope>");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads a reply document. The first element inside soap:Body becomes bodyIn; a soap:Fault is
	 * thrown with its faultcode and faultstring.
	 */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		// Skip an optional soap:Header, up to soap:Body.
		while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName()))
			skip(parser);
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		if (parser.nextTag() != XmlPullParser.START_TAG) {
			bodyIn = null;
			return;
		}
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			String code = null;
			String text = null;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if ("faultcode".equals(parser.getName()))
					code = parser.nextText();
				else if ("faultstring".equals(parser.getName()))
					text = parser.nextText();
				else
					skip(parser);
			}
			// Real ksoap2 throws SoapFault, an IOException subclass with faultcode and faultstring
			// fields; here only the message carries them.
			throw new IOException("SOAP Fault " + code + ": " + text);
		}
		bodyIn = readBody(parser);
	}

	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG)
				depth++;
			else if (type == XmlPullParser.END_TAG)
				depth--;
			else if (type == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document", parser, null);
		}
	}

	/** Writes the content of soap:Body from bodyOut. */
	protected abstract void writeBody(StringBuilder out);

	/** Reads the element the parser stands on (the first child of soap:Body), up to its end tag. */
	protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
