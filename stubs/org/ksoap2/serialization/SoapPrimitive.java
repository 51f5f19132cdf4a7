// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java.
package org.ksoap2.serialization;

/**
 * The text of a reply element that has no child elements. An empty element (or one marked
 * xsi:nil) gives the value "". toString() and getValue() give the text; as in ksoap2, equals is
 * true only for another SoapPrimitive with the same text, never for a String.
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
        return o instanceof SoapPrimitive && value.equals(((SoapPrimitive) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
