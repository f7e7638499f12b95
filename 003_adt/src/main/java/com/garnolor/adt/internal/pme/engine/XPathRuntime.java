/*
 * Compiles one XPath expression at construction, trying the commons XPath first and the JDK XPath
 * when it reports a syntax error; exactly one of the two expression fields is then set. Evaluation
 * gives node arrays, element-only arrays or a boolean. JDK evaluation failures are rethrown as
 * PmeMessageException that quotes the expression text.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.commons.util.xml.xpath.XPathSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathRuntime {
	private XPathExpression javaXpathExpr;
	private IXPathExpression cifXpathExpr; 
	private final String xpath;
	
	/**
	 * A JDK compile failure propagates, so a constructed instance always holds one compiled
	 * expression.
	 */
	public XPathRuntime(String xpath, NamespaceContext namespaceContext) throws XPathExpressionException {
		this.xpath = xpath;
		try {
			XPath xPath = new XPath();
			xPath.setNamespaceContext(namespaceContext);
			cifXpathExpr = xPath.compile(xpath);
		} catch (XPathSyntaxException e1) {
			// fall back to the java implementation
			XPathFactory xpf = XPathFactory.newInstance();
			javax.xml.xpath.XPath xp = xpf.newXPath();
			xp.setNamespaceContext(namespaceContext);
			javaXpathExpr = xp.compile(xpath);
		}
	}
	
	public Element[] evaluteToElements(Node el) throws PmeMessageException {
		Node[] nodes = evaluteToNodes(el);
		List<Element> ret = new ArrayList<Element>();
		for (Node node : nodes) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				ret.add((Element)node);
			}
		}
		return ret.toArray(new Element[ret.size()]);
	}
	
	/**
	 * No exception is caught on the cifXpathExpr path. The JDK NodeList is copied into a plain
	 * array.
	 */
	public Node[] evaluteToNodes(Node el) throws PmeMessageException {
		if (cifXpathExpr != null) {
			List<Node> nodes = cifXpathExpr.evaluateList(el);
			return nodes.toArray(new Node[nodes.size()]);
		} 
		try {
			NodeList nodes = (NodeList)javaXpathExpr.evaluate(el, XPathConstants.NODESET);
			List<Node> ret = new ArrayList<Node>();
			int l = nodes.getLength();
			for (int i=0;i<l;i++) {
				Node n = nodes.item(i);
				ret.add(n);
			}
			
			return ret.toArray(new Node[ret.size()]);
		} catch (XPathExpressionException e) {
			throw new PmeMessageException("Problem '"+e.getLocalizedMessage()+"' when evaluating xpath expression: '"+xpath+"'.");
		}
	}
	
	/**
	 * With cifXpathExpr, a single Boolean is used as is, any other single value counts as true,
	 * and otherwise the result is true only if non-empty. So a lone number 0 yields true. The JDK
	 * path uses standard XPath boolean conversion instead.
	 */
	public boolean evaluateAsBoolean(Node el) throws PmeMessageException {
		if (cifXpathExpr != null) {
			List<Object> res = cifXpathExpr.evaluateGeneric(el);
			
			if (res.size() == 1) {
				if (res.get(0) instanceof Boolean) {
					return (Boolean) res.get(0);
				} else {
					return true;
				}
			} else {
				return res.size() > 0;
			}
		} 
		
		try {
			return (Boolean)javaXpathExpr.evaluate(el, XPathConstants.BOOLEAN);
		} catch (XPathExpressionException e) {
			throw new PmeMessageException("Problem '"+e.getLocalizedMessage()+"' when evaluating xpath expression: '"+xpath+"'.");
		}
	}	
}
