// Stand-in for the host platform's stylesheet source: parses an XSLT and renames namespace URIs on the way.
package com.garnolor.dqc.commons.xslt;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The stylesheet as a DOM in which every namespace URI found as a key of the map (on elements,
 * attributes and xmlns declarations) is replaced by its value, so a stylesheet written against
 * one namespace binds to another (e.g. an extension namespace of the XSLT processor).
 */
public class XsltSource extends DOMSource {

    public XsltSource(InputStream is, Map<String, String> namespaceRenames) throws org.xml.sax.SAXException, IOException {
        Element root = XmlDomUtil.createRootElementFromStream(is);
        Map<String, String> renames = namespaceRenames == null ? new HashMap<String, String>() : namespaceRenames;
        rename(root, renames);
        setNode(root.getOwnerDocument());
    }

    private static void rename(Element el, Map<String, String> renames) {
        Document doc = el.getOwnerDocument();
        String ns = el.getNamespaceURI();
        if (ns != null && renames.containsKey(ns)) {
            el = (Element) doc.renameNode(el, renames.get(ns), el.getNodeName());
        }
        NamedNodeMap attrs = el.getAttributes();
        Attr[] list = new Attr[attrs.getLength()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (Attr) attrs.item(i);
        }
        for (Attr a : list) {
            String name = a.getName();
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                String to = renames.get(a.getValue());
                if (to != null) {
                    a.setValue(to);
                }
            } else if (a.getNamespaceURI() != null && renames.containsKey(a.getNamespaceURI())) {
                doc.renameNode(a, renames.get(a.getNamespaceURI()), name);
            }
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                rename((Element) n, renames);
            }
        }
    }
}
