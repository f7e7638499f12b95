// Stand-in for the host platform's namespace constants: namespaces with their usual prefixes.
package com.garnolor.dqc.commons.util.xml;

public final class XmlNamespaceInfo {
    /** Namespace of comment elements that files may carry beside bean properties (e.g. an input variable's comment). */
    public static final XmlNamespaceInfo NS_COMMENT = new XmlNamespaceInfo("c", "http://www.garnolor.com/comment");

    private final String prefix;
    private final String uri;

    public XmlNamespaceInfo(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }
}
