// Stand-in for the ksoap2 library (not served by Maven Central): only the members this app calls.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes bodyOut (a SoapObject) as the method element with one child element per property, and
 * reads the reply's response element into SoapObject / SoapPrimitive values.
 * With dotNet the method element declares its namespace as the default one, so the parameters are
 * qualified and carry no type attributes (what ASP.NET services expect); without it the method
 * element is prefixed, the parameters are unqualified and carry xsi:type.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first value inside the response element (for a .NET service, the text of
	 * &lt;MethodResult&gt;), or null when the reply has none.
	 */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject response = (SoapObject) bodyIn;
		// ksoap2 gives a Vector of all the values when there are several, and throws SoapFault
		// when bodyIn holds a fault; this stub gives only the first, or null.
		return response.propertyValues.isEmpty() ? null : response.propertyValues.get(0);
	}

	@Override
	protected void writeBody(StringBuilder out) {
		SoapObject method = (SoapObject) bodyOut;
		if (dotNet) {
			out.append('<').append(method.name).append(" xmlns=\"").append(escape(method.namespace)).append("\">");
			writeProperties(out, method);
			out.append("</").append(method.name).append('>');
		} else {
			out.append("<n0:").append(method.name).append(" xmlns:n0=\"").append(escape(method.namespace)).append("\">");
			writeProperties(out, method);
			out.append("</n0:").append(method.name).append('>');
		}
	}

	private void writeProperties(StringBuilder out, SoapObject object) {
		for (int i = 0; i < object.propertyNames.size(); i++) {
			String name = object.propertyNames.get(i);
			Object value = object.propertyValues.get(i);
			out.append('<').append(name);
			if (value == null) {
				out.append(" xsi:nil=\"true\"/>");
				continue;
			}
			if (value instanceof SoapObject) {
				out.append('>');
				writeProperties(out, (SoapObject) value);
			} else {
				if (!dotNet)
					out.append(" xsi:type=\"xsd:").append(xsdType(value)).append('"');
				out.append('>').append(escape(String.valueOf(value)));
			}
			out.append("</").append(name).append('>');
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Boolean)
			return "boolean";
		if (value instanceof Double)
			return "double";
		if (value instanceof Float)
			return "float";
		return "string";
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readElement(parser);
	}

	/** An element with child elements becomes a SoapObject, one with only text a SoapPrimitive. */
	private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				if (object == null)
					object = new SoapObject(namespace, name);
				object.addProperty(parser.getName(), readElement(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		if (object != null)
			return object;
		if (nil)
			return null;
		return new SoapPrimitive(namespace, name, text.toString());
	}
}
