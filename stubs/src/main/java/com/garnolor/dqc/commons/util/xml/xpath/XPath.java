// Stand-in for the host platform's XPath compiler: hands on to javax.xml.xpath with the given namespace context.
package com.garnolor.dqc.commons.util.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Node;

public class XPath {
    private NamespaceContext namespaceContext;

    public XPath() {
    }

    public void setNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    public IXPathExpression compile(String expression) throws XPathSyntaxException {
        javax.xml.xpath.XPath xp = XPathFactory.newDefaultInstance().newXPath();
        if (namespaceContext != null) {
            xp.setNamespaceContext(namespaceContext);
        }
        try {
            return new Expression(xp.compile(expression), expression);
        } catch (XPathExpressionException e) {
            throw new XPathSyntaxException("Invalid XPath '" + expression + "': " + e.getMessage(), e);
        }
    }

    private static final class Expression implements IXPathExpression {
        private final XPathExpression expr;
        private final String text;

        Expression(XPathExpression expr, String text) {
            this.expr = expr;
            this.text = text;
        }

        public List<Node> evaluateList(Node context) {
            List<Node> ret = new ArrayList<Node>();
            for (Object o : evaluateGeneric(context)) {
                if (!(o instanceof Node)) {
                    throw new IllegalArgumentException("XPath '" + text + "' does not yield nodes");
                }
                ret.add((Node) o);
            }
            return ret;
        }

        public List<Object> evaluateGeneric(Node context) {
            XPathEvaluationResult<?> r;
            // A compiled expression is not thread-safe.
            synchronized (this) {
                try {
                    r = expr.evaluateExpression(context);
                } catch (XPathExpressionException e) {
                    throw new IllegalArgumentException("XPath '" + text + "' failed: " + e.getMessage(), e);
                }
            }
            List<Object> ret = new ArrayList<Object>();
            Object v = r.value();
            if (v instanceof XPathNodes) {
                for (Node n : (XPathNodes) v) {
                    ret.add(n);
                }
            } else if (v != null) {
                ret.add(v instanceof Number && !(v instanceof Double) ? Double.valueOf(((Number) v).doubleValue()) : v);
            }
            return ret;
        }

        public String evaluateSingleAsString(Node context) {
            synchronized (this) {
                try {
                    return expr.evaluate(context);
                } catch (XPathExpressionException e) {
                    return null;
                }
            }
        }
    }
}
