// Stand-in for the host platform's compiled XPath expression.
package com.garnolor.dqc.commons.util.xml.xpath;

import java.util.List;

import org.w3c.dom.Node;

public interface IXPathExpression {
    /** The nodes the expression selects from the context node (IllegalArgumentException when it does not yield nodes). */
    List<Node> evaluateList(Node context);

    /** The result as a list: the selected nodes, or one Boolean, Double or String. */
    List<Object> evaluateGeneric(Node context);

    /** The string value of the result; null when it cannot be evaluated. */
    String evaluateSingleAsString(Node context);
}
