// Stand-in for the ksoap2 library (not served by Maven Central): only the members this app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element with child elements: the method call that is sent (namespace + method name, one
 * property per parameter), or a complex element read from a reply.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyNames.size(); i++)
			sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
