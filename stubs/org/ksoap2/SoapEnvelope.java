// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java; only SOAP 1.1 is used there.
package org.ksoap2;

/**
 * Holds the SOAP version constant the callers pass to SoapSerializationEnvelope.
 */
public class SoapEnvelope {

    /** SOAP 1.1, envelope namespace http://schemas.xmlsoap.org/soap/envelope/. */
    public static final int VER11 = 110;
}
