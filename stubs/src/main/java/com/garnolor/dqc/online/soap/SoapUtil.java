// Stand-in for the host platform's SOAP helpers: writes a SOAP message as the HTTP response.
package com.garnolor.dqc.online.soap;

import com.garnolor.dqc.online.soap.xml.SoapMessage;
import com.garnolor.dqc.web.IWebRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class SoapUtil {
    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    private SoapUtil() {
    }

    /** Status 200, a SOAP content type (text/xml for 1.1, application/soap+xml for 1.2) and the envelope in UTF-8. */
    public static void writeResponse(IWebRequest request, SoapMessage message) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        Element env = message.toXmlElement(doc);
        boolean soap12 = SOAP12_NS.equals(env.getNamespaceURI());
        request.setResponseStatus(200, null);
        request.setResponseHeader("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        OutputStream os = request.getOutputStream();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(env), new StreamResult(os));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        os.flush();
    }
}
