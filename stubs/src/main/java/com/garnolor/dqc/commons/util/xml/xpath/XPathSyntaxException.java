// Stand-in for the host platform's XPath syntax error: an expression that does not compile.
package com.garnolor.dqc.commons.util.xml.xpath;

public class XPathSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public XPathSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
