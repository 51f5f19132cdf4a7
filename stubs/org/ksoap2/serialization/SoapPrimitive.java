// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java.
package org.ksoap2.serialization;

/**
 * The text of a reply element that has no child elements. An empty element (or one marked
 * xsi:nil) gives the value "". toString() and getValue() give the text; equals also compares the
 * text with a String, so getProperty(name).equals("") tells an empty element.
 */
public class SoapPrimitive {

    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SoapPrimitive) {
            return value.equals(((SoapPrimitive) o).value);
        }
        return o instanceof String && value.equals(o);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
