// Stand-in for the host platform's bean-walk callback: told where XML binding is and shown each bean's element.
package com.garnolor.dqc.commons.beanwriter;

import org.w3c.dom.Element;

/**
 * While reading, {@link XmlBeanWriter} calls down(child, name) or down(item, index) when it enters
 * a nested bean, then progressXml with that bean's element, and up(parent) when it returns. The
 * root bean's element is passed to progressXml too, before anything else.
 */
public interface ICustomizerWalker {
    void up(Object element);

    void down(Object element, int order);

    void down(Object element, String name);

    /** Lets the walker add to the element of the bean being written. */
    void appendXmlTo(Element el);

    /** Shows the walker the element of the bean being read. */
    void progressXml(Element el);
}
