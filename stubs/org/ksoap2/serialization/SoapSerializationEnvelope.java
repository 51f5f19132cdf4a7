// Replacement of ksoap2-android for this project (the library is not served by Maven Central).
// Written from the callers in soap/WebService.java: it writes the SOAP 1.1 request and reads
// the reply that HttpTransportSE exchanges over HTTP.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The request and reply of one SOAP 1.1 call. The reply body is expected as
 * {@code <{Method}Response xmlns="..."><{Method}Result>...</{Method}Result></{Method}Response>}.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** When set, the parameter elements are written in the service namespace. */
    public boolean dotNet;

    private SoapObject request;
    private Element bodyIn;

    /** Only SoapEnvelope.VER11 is passed, and SOAP 1.1 is what is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /**
     * The reply's result element: a SoapObject when it has child elements, else a SoapPrimitive
     * of its text ("" when empty). Null when the reply carries no result.
     */
    public Object getResponse() {
        Element result = bodyIn == null ? null : firstElement(bodyIn, null);
        return result == null ? null : read(result);
    }

    /** The request as a SOAP 1.1 envelope in UTF-8 (used by HttpTransportSE). */
    public byte[] toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
        // With dotNet the service namespace is the default one, so the parameters inherit it;
        // otherwise only the method element is qualified.
        String tag = dotNet ? request.name : "n0:" + request.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.names.size(); i++) {
            String name = request.names.get(i);
            Object value = request.values.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else {
                sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(tag).append("></soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a reply envelope (used by HttpTransportSE). A SOAP Fault is thrown as an IOException
     * carrying its faultcode and faultstring.
     */
    public void parseReply(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("invalid SOAP reply: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        Element body = firstElement(envelope, "Body");
        if (!ENV.equals(envelope.getNamespaceURI()) || body == null) {
            throw new IOException("not a SOAP 1.1 envelope");
        }
        Element content = firstElement(body, null);
        if (content != null && ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element code = firstElement(content, "faultcode");
            Element text = firstElement(content, "faultstring");
            throw new IOException("SOAP fault " + (code == null ? "" : code.getTextContent()) + ": "
                    + (text == null ? "" : text.getTextContent()));
        }
        bodyIn = content;
    }

    /** The first child element, or the first one with that local name when name is given. */
    private static Element firstElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Object read(Element e) {
        SoapObject object = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (object == null) {
                    object = new SoapObject(e.getNamespaceURI(), "anyType");
                }
                object.addProperty(n.getLocalName(), read((Element) n));
            }
        }
        return object != null ? object : new SoapPrimitive(e.getTextContent());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
