/*
 * Compiles XSLT stylesheets into reusable Templates and runs them on DOM elements, then merges the
 * results back into a target tree. The compiling factory resolves imported stylesheets through the
 * config context, and its error listener rethrows every warning and error, so compilation fails
 * rather than logging. transform puts the element into a document of its own and passes the
 * execution context to the stylesheet. It returns the first child of the result and maps each
 * failure to PmeException or PmeMessageException. mergeElement then places that result by
 * replacing, appending or merging. The class also builds XPath helpers over one namespace context
 * made from prefix/namespace pairs.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeStack;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.handlers.steps.PrefixNamespace;
import com.garnolor.adt.pme.handlers.steps.XmlTransformMode;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.xslt.XsltSource;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.external.org.apache.xalan.processor.TransformerFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML transfrom to DOM util.
 *
 */
public class TransformUtil {
	
	public static Templates createTransformerTemplates(final File xsltF, final IPmeConfigContext ctx) 
					throws TransformerConfigurationException, SAXException, IOException
	{
		// A null or absent file gives null instead of an exception, and transform treats null
		// templates as identity, returning its input unchanged.
		if (xsltF != null && xsltF.exists()) {
			FileInputStream is = new FileInputStream(xsltF);
			
			return createTransformerTemplates(is, ctx);
		}
		return null;
	}
	
	public static Templates createTransformerTemplates(final InputStream is, final IPmeConfigContext ctx) 
					throws TransformerConfigurationException, SAXException, IOException
	{			
		// A new factory is built on each call, so each Templates gets a resolver bound to its own
		// ctx.
		TransformerFactory f = new TransformerFactoryImpl();
		f.setURIResolver(new URIResolver() {
			@Override
			public Source resolve(String href, String base) throws TransformerException {
				try {
					// Relative hrefs from imports and includes are resolved by the config context.
					// Returning null for a missing file lets the JAXP processor fall back to its
					// default resolution.
					File file = ctx.resolveFile(href);
					if (!file.exists()) {
						return null;
					}
					// Imported stylesheets are wrapped with the same namespace map as the main
					// stylesheet.
					return new XsltSource(new FileInputStream(file), makeNsMap());
				} catch (FileNotFoundException e) {
					throw new TransformerException(e);
				} catch (SAXException e) {
					throw new TransformerException(e);
				} catch (IOException e) {
					throw new TransformerException(e);
				} catch (PathException e) {
					throw new TransformerException(e);
				}	
			}
		});
		// Because every callback rethrows, even a warning aborts newTemplates with its exception.
		f.setErrorListener(new ErrorListener() {		
			public void warning(TransformerException exception) throws TransformerException {
				throw exception;
			}
			public void fatalError(TransformerException exception) throws TransformerException {
				throw exception;
			}
			public void error(TransformerException exception) throws TransformerException {
				throw exception;
			}
		});
		
		//create templates with transformers factory
		Templates tr = f.newTemplates(new XsltSource(is,makeNsMap()));
		return tr;
	}
	
	/**
	 * Returns a new element owned by the result document, not by el's document; a null tt returns
	 * el itself.
	 */
	public static Element transform(Templates tt,Element el, IPmeExecutionContext ctx) throws PmeException {
		if (tt == null) {
			return el;
		}
		
		Transformer t = null;
		try {
			// A fresh Transformer is made per call because JAXP Transformers are not meant to be
			// shared, while Templates can be reused.
			t = createTransformer(tt);
		} catch (TransformerConfigurationException e) {
			throw new PmeException(e);
		}
		
		//expose the execution context to the stylesheet as parameter "request"
		t.setParameter("request", new PmeTransformProxy(ctx));
		DOMResult result = new DOMResult();
		try {
			t.transform(new DOMSource(transf(el)), result);
		} catch (TransformerException e) {
			// An error located at an element whose local name is "message", such as a terminating
			// xsl:message, surfaces as a PmeMessageException carrying only its text. Any other
			// error keeps the cause.
			if (isMessageElement(e)) {
				throw new PmeMessageException(e.getLocalizedMessage(),false);
			} else {
				throw new PmeException(e.getLocalizedMessage(),e);
			}
		}
		
		// The DOMResult was given no node, so the processor supplies the result node itself.
		Node ret = result.getNode();
		if (ret == null) {
			throw new PmeMessageException("Problem when transforming input.");
		} else {
			Node child = ret.getFirstChild();
			// An empty document is reported on its own. Otherwise the first child must be an
			// element, so output that starts with a text node or comment is rejected even if an
			// element follows.
			if (ret instanceof Document && child == null) {
				throw new PmeMessageException("Result after transformation is an empty document.");
			} else if (!(child instanceof Element)) {
				throw new PmeMessageException("Problem when transforming input.");
			}
			
			return (Element)child;
		}
		
	}

	private static Map<String,String> makeNsMap() {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("http://www.garnolor.com/pme", PmeTransformProxy.XALAN_NAMESPACE);
		return ret;
	}
	
	/**
	 * If el is already its document's root, that document is transformed directly. Otherwise a
	 * deep copy goes into a new document, so that "/" in the stylesheet sees el as the root and
	 * not its ancestors, and el's own tree is left untouched.
	 */
	private static Document transf(Element el) {
		Document owner = el.getOwnerDocument();
		if (owner.getDocumentElement() == el) {
			return owner;
		} else {
			Document doc = XmlDomUtil.createNewDocument();
			el = (Element)doc.importNode(el,true);
			doc.appendChild(el);
			return doc;
		}
	}
	
	/**
	 * Installs the same rethrowing listener at run time, so warnings during transform also end in
	 * the catch in transform.
	 */
	private static Transformer createTransformer(Templates tt) throws TransformerConfigurationException {
		Transformer tr = tt.newTransformer();
		tr.setErrorListener(new ErrorListener() {		
			public void warning(TransformerException exception) throws TransformerException {
				throw exception;
			}
			public void fatalError(TransformerException exception) throws TransformerException {
				throw exception;
			}
			public void error(TransformerException exception) throws TransformerException {
				throw exception;
			}
		});
		return tr;
	}

	/**
	 * The locator is normally a SourceLocator; only a locator that is itself a DOM element is
	 * taken as a message element.
	 */
	private static boolean isMessageElement(TransformerException e) {
		Object locator = e.getLocator();
		if (locator instanceof Element && ((Element)locator).getNodeType() == Node.ELEMENT_NODE) {
			return "message".equals(((Element)locator).getLocalName());
		}
		return false;
	}
	
	/**
	 * A null mode fails the assertion, and a mode outside the three handled ones throws
	 * IllegalStateException. Only REPLACE informs the stack.
	 */
	public static void mergeElement(Element rootEl, Element mergedEl, XmlTransformMode mode, IPmeStack stack) {
		AssertUtil.assertNotNull(mode, "Internal error.");
		if (XmlTransformMode.REPLACE.equals(mode)) {
			replace(rootEl,mergedEl,stack);
		} else if (XmlTransformMode.APPEND_CHILD.equals(mode)) {
			appendChild(rootEl,mergedEl);
		} else if (XmlTransformMode.MERGE.equals(mode)) {
			merge(rootEl,mergedEl);
		} else {
			throw new IllegalStateException("Internal error.");
		}
	}
	
	/**
	 * A deep copy is imported first, because DOM refuses to append a node owned by another
	 * document. mergedEl itself is not changed.
	 */
	private static void appendChild(Node rootEl, Node mergedEl) {
		Node importedEl = rootEl.getOwnerDocument().importNode(mergedEl, true);
		rootEl.appendChild(importedEl);
	}
	

	/**
	 * The owner document must have exactly one child node, counting comments, processing
	 * instructions and doctype. That node is removed and returned, and el, moved out of wherever
	 * it was, becomes the document's only child.
	 */
	public static Node setAsRoot(Node el) {
		NodeList rootChildren = el.getOwnerDocument().getChildNodes();
		AssertUtil.assertTrue(rootChildren.getLength() == 1,"Root must have just one child element.");
		
		Node child = rootChildren.item(0);
		el.getOwnerDocument().removeChild(child);
		el.getOwnerDocument().appendChild(el);
		return child;
	}
	
	/**
	 * The copy is imported before rootEl is removed. It is appended as the last child of the
	 * parent, not in rootEl's old slot: with children a, rootEl, b the parent ends as a, b, copy.
	 * The stack is then told which node replaced which.
	 */
	private static void replace(Element rootEl, Element mergedEl, IPmeStack stack) {
		Element importedEl = (Element)rootEl.getOwnerDocument().importNode(mergedEl, true);
		Node rootParent = rootEl.getParentNode() != null ? rootEl.getParentNode() : rootEl.getOwnerDocument();
			
		rootParent.removeChild(rootEl);
		rootParent.appendChild(importedEl);
		stack.replace(rootEl, importedEl);
	}

	/**
	 * Attributes are combined first; then each child returned by XmlDomUtil.getChildElements is
	 * deep-copied after origEl's existing children.
	 */
	private static void merge(Element origEl, Element mergeEl) {
		mergeAttributes(origEl,mergeEl);
		
		for (Element mergeElChild : XmlDomUtil.getChildElements(mergeEl)) {
			appendChild(origEl,mergeElChild);
		}
	}

	/**
	 * Attributes are matched by namespace URI and local name. A match gets the merged value;
	 * otherwise an imported copy is added. Example: root a="1" merged with a="2" b="3" ends as
	 * a="2" b="3".
	 */
	private static void mergeAttributes(Node rootEl, Node mergedEl) {
		NamedNodeMap mergedAttrs = mergedEl.getAttributes();
		NamedNodeMap rootAttrs = rootEl.getAttributes();
		Document rootDoc = rootEl.getOwnerDocument();
		for (int i = 0; i < mergedAttrs.getLength(); i++) {
			Attr mergedAttr = (Attr)mergedAttrs.item(i);
			Attr rootAttr = getAttr(mergedAttr,rootAttrs);
			if (rootAttr == null) {
				((Element)rootEl).setAttributeNode((Attr)rootDoc.importNode(mergedAttr,true));
			} else {
				rootAttr.setNodeValue(mergedAttr.getNodeValue());
			}
		}
	}
	
	/**
	 * Linear scan that returns the first attribute with the same namespace, local name and node
	 * type, or null.
	 */
	private static Attr getAttr(Attr mergedAttr, NamedNodeMap rootAttrs) {
		for (int i = 0; i < rootAttrs.getLength(); i++) {
			Attr rootAttr = (Attr)rootAttrs.item(i);
			if (sameNameAndtype(rootAttr,mergedAttr)) {
				return rootAttr;
			}
		}
		return null;
	}
	
	private static boolean sameNameAndtype(Node el1, Node el2) 
	{ 
		return ObjectUtils.objectsEqual(el1.getNamespaceURI(), el2.getNamespaceURI())
		   && ObjectUtils.objectsEqual(el1.getLocalName(), el2.getLocalName())
		   && el1.getNodeType() == el2.getNodeType();
	}

	/**
	 * Prefixes in xpathExpr are resolved through the prefixNamespaces pairs.
	 */
	public static XPathRuntime createXPathRuntime(String xpathExpr,final PrefixNamespace[] prefixNamespaces) throws XPathExpressionException {
		NamespaceContext nsContext = createNamespaceContext(prefixNamespaces);
		return new XPathRuntime(xpathExpr, nsContext);
	}
	
	public static XPathMessage createXPathMessage(String message,final PrefixNamespace[] prefixNamespaces) throws XPathExpressionException {
		NamespaceContext nsContext = createNamespaceContext(prefixNamespaces);
		return new XPathMessage(message, nsContext);
	}

	
	/**
	 * Lookups in either direction scan the array in order, so with duplicate prefixes or
	 * namespaces the first pair wins. A null array or a null argument yields null.
	 */
	private static NamespaceContext createNamespaceContext(final PrefixNamespace[] prefixNamespaces) {
		return new NamespaceContext() {
            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                if (prefixNamespaces == null || namespaceURI == null) return null;
                for (PrefixNamespace pn : prefixNamespaces) {
                    if (namespaceURI.equals(pn.getNamespace())) {
                        return pn.getPrefix();
                    }
                }
                return null;
            }

            @Override
            public String getNamespaceURI(String prefix) {
                if (prefixNamespaces == null || prefix == null) return null;
                for (PrefixNamespace pn : prefixNamespaces) {
                    if (prefix.equals(pn.getPrefix())) {
                        return pn.getNamespace();
                    }
                }
                return null;
            }
        };
	}
}
