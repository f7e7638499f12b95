// Stand-in for the host platform's SOAP message: an envelope read from and written to DOM.
package com.garnolor.dqc.online.soap.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {
    private final String namespace;
    private SoapBody soapBody;

    /** @param namespace envelope namespace of the SOAP version */
    public SoapMessage(String namespace) {
        this.namespace = namespace;
    }

    public SoapBody getSoapBody() {
        return soapBody;
    }

    public void setSoapBody(SoapBody soapBody) {
        this.soapBody = soapBody;
    }

    /** Reads the body of an Envelope element; without a Body in this namespace the body is null. */
    public void initFromXml(Element envelope) {
        soapBody = null;
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isElement(n, "Body")) {
                List<Element> data = new ArrayList<Element>();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        data.add((Element) c);
                    }
                }
                soapBody = new SoapBody(namespace);
                soapBody.setData(data.toArray(new Element[data.size()]));
                return;
            }
        }
    }

    /** Builds the Envelope (with the body's elements copied into the document) and returns it. */
    public Element toXmlElement(Document doc) {
        Element env = doc.createElementNS(namespace, "soap:Envelope");
        Element body = doc.createElementNS(namespace, "soap:Body");
        env.appendChild(body);
        if (soapBody != null && soapBody.getData() != null) {
            for (Element e : soapBody.getData()) {
                if (e != null) {
                    body.appendChild(e.getOwnerDocument() == doc ? e : doc.importNode(e, true));
                }
            }
        }
        if (doc.getDocumentElement() == null) {
            doc.appendChild(env);
        }
        return env;
    }

    private boolean isElement(Node n, String localName) {
        return n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI());
    }
}
