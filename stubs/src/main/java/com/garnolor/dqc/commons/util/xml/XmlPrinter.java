// Stand-in for the host platform's XML printer: writes a DOM element as a document, optionally indented.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

public final class XmlPrinter {
    private XmlPrinter() {
    }

    public static void write(Element el, String encoding, OutputStream os, boolean indent) throws IOException {
        XmlDomUtil.writeDocument(el, os, encoding, indent);
    }
}
