/*
 * Splits a message template into literal text and XPath expressions written in braces once, at
 * construction. evaluate then joins the literals with each expression's string value against the
 * given node. Each expression is compiled with the commons XPath and falls back to the JDK XPath
 * when that rejects the syntax.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.commons.util.xml.xpath.XPathSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * XPath message. Message is raw text but contains expressions in {} which
 * have xpath syntax.
 * 
 * e.g. Element {/root/dimension/@name} has no path is not valid, whose
 * toString() is "Element [...] has no path is not valid"
 * 
 */
public class XPathMessage {
	private final IPart[] parts;

	public XPathMessage(String template, NamespaceContext nsContext)
			throws XPathExpressionException {
		AssertUtil.assertNotNull(template, "no template passed in!");

		List<IPart> l = new ArrayList<IPart>();

		// Example: "A {x} B" gives literal "A ", path "x", literal " B". A '{' with no later '}'
		// stops the scan and the rest stays literal. Braces do not nest: "{a{b}c}" gives path
		// "a{b" and literal "c}".
		int pos = 0;
		while (true) {
			int lpos = template.indexOf('{', pos);
			if (lpos < 0) {
				break;
			}
			int rpos = template.indexOf('}', lpos + 1);
			if (rpos < 0) {
				break;
			}

			// Empty literals are skipped, for example when the template starts with '{'.
			if (pos != lpos) {
				l.add(new StringPart(template.substring(pos, lpos)));
			}
			l.add(new PathPart(template.substring(lpos + 1, rpos), nsContext));

			pos = rpos + 1;
		}
		if (pos != template.length()) {
			l.add(new StringPart(template.substring(pos)));
		}

		parts = l.toArray(new IPart[l.size()]);
	}

	/**
	 * The node is required; a null node fails the assertion.
	 */
	public String evaluate(Node node) {
		AssertUtil.assertNotNull(node, "no node passed in!");

		StringBuilder sb = new StringBuilder();
		for (IPart part : parts) {
			sb.append(part.evaluate(node));
		}
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (IPart part : parts) {
			sb.append(part.toString());
		}
		return sb.toString();
	}

	private interface IPart {
		String evaluate(Node node);
	}

	private static class StringPart implements IPart {
		private final String text;

		public StringPart(String text) {
			this.text = text;
		}

		public String evaluate(Node node) {
			return text;
		}

		public String toString() {
			return text;
		}
	}

	private static class PathPart implements IPart {
		private IXPathExpression ataExpr;
		private XPathExpression javaExpr;

		/**
		 * If both compilers reject the path, the JDK XPathExpressionException leaves the
		 * XPathMessage constructor.
		 */
		public PathPart(String path, NamespaceContext nsContext)
				throws XPathExpressionException {
			try {
				XPath xpath = new XPath();
				xpath.setNamespaceContext(nsContext);
				ataExpr = xpath.compile(path);
			} catch (XPathSyntaxException e) {
				// fall back to the java implementation
				XPathFactory xpf = XPathFactory.newInstance();
				javax.xml.xpath.XPath xpath = xpf.newXPath();
				xpath.setNamespaceContext(nsContext);
				javaExpr = xpath.compile(path);
			}
		}

		/**
		 * A JDK evaluation failure and a null result both become "", so the message never shows
		 * "null".
		 */
		public String evaluate(Node node) {
			String s = null;
			if (ataExpr != null) {
				s = ataExpr.evaluateSingleAsString(node);
			} else {
				try {
					s = javaExpr.evaluate(node);
				} catch (XPathExpressionException e) {
					// do nothing return default null
				}
			}

			return s == null ? "" : s;
		}

		/**
		 * Lets toString show the template's shape without evaluating it, for example "Element
		 * [...] has no path".
		 */
		public String toString() {
			return "[...]";
		}
	}
}
