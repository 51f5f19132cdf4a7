// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A request (namespace, method name and parameters in order) or a reply element with child
 * elements (its children in order, by local name: a nested SoapObject or a SoapPrimitive).
 *
 * Empty elements: a reply element with no content is a SoapPrimitive with value "". getProperty
 * returns it as is; getPropertyAsString and getPropertySafelyAsString give "anyType{}" for it, the
 * text of an empty untyped element that the callers compare against.
 */
public class SoapObject {

    /** The text an empty element reads as through getPropertyAsString. */
    static final String EMPTY = "anyType{}";

    final String namespace;
    final String name;
    final ArrayList<String> names = new ArrayList<>();
    final ArrayList<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** Throws a RuntimeException when there is no property of that name. */
    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        if (value instanceof SoapPrimitive && value.toString().isEmpty()) {
            return EMPTY;
        }
        return String.valueOf(value);
    }

    /** As getPropertyAsString, but "" when there is no property of that name. */
    public String getPropertySafelyAsString(String name) {
        return names.contains(name) ? getPropertyAsString(name) : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
