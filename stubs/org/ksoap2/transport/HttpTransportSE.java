// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java: posts the envelope with HttpURLConnection.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a SOAP 1.1 request to one URL and reads the reply into the envelope.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /** timeout is in milliseconds and applies to both connecting and reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Throws an IOException on a network failure, a SOAP Fault, an unreadable reply or an HTTP
     * status other than 200.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.toXml();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in != null) {
                // A fault sent with an error status is reported with its own text.
                try (InputStream reply = in) {
                    envelope.parseReply(reply);
                } catch (IOException e) {
                    if (status == HttpURLConnection.HTTP_OK) {
                        throw e;
                    }
                    throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
                }
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            con.disconnect();
        }
    }
}
