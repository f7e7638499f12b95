// Stand-in for the host platform's DOM helpers: parsing, writing and walking XML with the JDK DOM.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XmlDomUtil {

    private static final ErrorHandler STRICT = new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    private XmlDomUtil() {
    }

    private static DocumentBuilder builder(boolean namespaceAware, boolean ignoringComments) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(namespaceAware);
        f.setIgnoringComments(ignoringComments);
        try {
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(STRICT);
            return b;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document createNewDocument() {
        return builder(true, false).newDocument();
    }

    /** A new document holding just the element name; returns that element. */
    public static Element createSingleElementDocument(String name) {
        Document doc = createNewDocument();
        Element el = doc.createElementNS(null, name);
        doc.appendChild(el);
        return el;
    }

    /** Parses the stream (not closed here) and returns the document element. */
    public static Element createRootElement(InputStream is, boolean namespaceAware, boolean ignoringComments)
            throws SAXException, IOException {
        return builder(namespaceAware, ignoringComments).parse(is).getDocumentElement();
    }

    /** Parses the stream namespace-aware and returns the document element. */
    public static Element createRootElementFromStream(InputStream is) throws SAXException, IOException {
        return createRootElement(is, true, false);
    }

    /** Parses the text namespace-aware and returns the document element. */
    public static Element createRootElementFromString(String xml) throws SAXException {
        try {
            return builder(true, false).parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /** Writes the element (and what it holds) as an XML document in UTF-8. */
    public static void writeXml(Element el, OutputStream os) throws IOException {
        writeXml(el, os, "UTF-8");
    }

    public static void writeXml(Element el, OutputStream os, String encoding) throws IOException {
        writeDocument(el, os, encoding, false);
    }

    /** The XML declaration on a line of its own, then the node. */
    static void writeDocument(Node node, OutputStream os, String encoding, boolean indent) throws IOException {
        String enc = encoding == null ? "UTF-8" : encoding;
        os.write(("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n").getBytes(enc));
        transform(node, new StreamResult(os), enc, indent, true);
        os.write("\n".getBytes(enc));
        os.flush();
    }

    /** The node as XML text without declaration; a description of the failure if it cannot be written. */
    public static String xmlToString(Node el) {
        if (el == null) {
            return null;
        }
        StringWriter w = new StringWriter();
        try {
            transform(el, new StreamResult(w), "UTF-8", false, true);
        } catch (IOException e) {
            return "<!-- " + e.getMessage() + " -->";
        }
        return w.toString();
    }

    static void transform(Node node, Result result, String encoding, boolean indent, boolean omitDeclaration)
            throws IOException {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            if (indent) {
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            t.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new IOException("Cannot write XML: " + e.getMessageAndLocation(), e);
        }
    }

    public static Element[] getChildElements(Element el) {
        List<Element> ret = new ArrayList<Element>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                ret.add((Element) n);
            }
        }
        return ret.toArray(new Element[ret.size()]);
    }

    /** Child elements with the local name (any prefix or namespace). */
    public static Element[] getChildElementsByTagName(Element el, String name) {
        List<Element> ret = new ArrayList<Element>();
        for (Element child : getChildElements(el)) {
            if (name.equals(localName(child))) {
                ret.add(child);
            }
        }
        return ret.toArray(new Element[ret.size()]);
    }

    /** Child elements with the namespace (null: no namespace) and local name. */
    public static Element[] getChildElementsByTagNameNS(Element el, String ns, String localName) {
        List<Element> ret = new ArrayList<Element>();
        for (Element child : getChildElements(el)) {
            if (localName.equals(localName(child)) && sameNs(ns, child.getNamespaceURI())) {
                ret.add(child);
            }
        }
        return ret.toArray(new Element[ret.size()]);
    }

    /**
     * The only child with the namespace and local name; null when there is none and it is not
     * required. IllegalArgumentException when a required one is missing or there are several.
     */
    public static Element getSingleChildNS(Element el, String ns, String localName, boolean required) {
        Element[] found = getChildElementsByTagNameNS(el, ns, localName);
        if (found.length == 0) {
            if (required) {
                throw new IllegalArgumentException("Element '" + el.getNodeName() + "' has no child '" + localName + "'");
            }
            return null;
        }
        if (found.length > 1) {
            throw new IllegalArgumentException("Element '" + el.getNodeName() + "' has more than one child '" + localName + "'");
        }
        return found[0];
    }

    /** The text and CDATA directly inside the element, joined. */
    public static String getTextFromChilds(Element el) {
        StringBuilder sb = new StringBuilder();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Appends a new element; a prefix ("soap:Body") takes the namespace declared for it on the
     * parent or above, no prefix takes the default namespace in scope.
     */
    public static Element appendNewElement(Element parent, String qname) {
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? null : qname.substring(0, colon);
        String ns = lookupNamespace(parent, prefix);
        Document doc = parent.getOwnerDocument();
        Element el = ns == null && prefix != null ? doc.createElement(qname) : doc.createElementNS(ns, qname);
        parent.appendChild(el);
        return el;
    }

    /** Appends a text node; nothing for null. */
    public static void appendText(Element el, String text) {
        if (text != null) {
            el.appendChild(el.getOwnerDocument().createTextNode(text));
        }
    }

    private static String lookupNamespace(Element from, String prefix) {
        String attr = prefix == null ? "xmlns" : "xmlns:" + prefix;
        for (Node n = from; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            Element e = (Element) n;
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (attr.equals(a.getName())) {
                    String v = a.getValue();
                    return v == null || v.isEmpty() ? null : v;
                }
            }
            String elPrefix = e.getPrefix();
            if (e.getNamespaceURI() != null && (prefix == null ? elPrefix == null : prefix.equals(elPrefix))) {
                return e.getNamespaceURI();
            }
        }
        return null;
    }

    private static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static boolean sameNs(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }
}
