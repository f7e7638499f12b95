// Stand-in for the host platform's SOAP body: the payload elements of an envelope in a SOAP version's namespace.
package com.garnolor.dqc.online.soap.xml;

import org.w3c.dom.Element;

public class SoapBody {
    private final String namespace;
    private Element[] data;

    /** @param namespace envelope namespace of the SOAP version */
    public SoapBody(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public Element[] getData() {
        return data;
    }

    public void setData(Element[] data) {
        this.data = data;
    }
}
