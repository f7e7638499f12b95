// Stand-in for the host platform's bean helpers: fills beans from XML and writes them to XML (format: XmlBeanWriter).
package com.garnolor.dqc.commons.util.reflect;

import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.beanwriter.XmlBeanWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class BeanUtil {
    private BeanUtil() {
    }

    private static XmlBeanWriter writer() {
        return new XmlBeanWriter(new SimplePropertySelector(), new ReflectionPropertyAccessor());
    }

    /** Fills the bean from the document element of the stream (not closed here); the root's name is free. */
    public static void setUpBean(Object bean, InputStream is) throws IOException, SAXException, ReflectionException {
        setUpBean(bean, XmlDomUtil.createRootElementFromStream(is));
    }

    /** Fills the bean from the element. */
    public static void setUpBean(Object bean, Element el) throws ReflectionException {
        writer().deserializeProperties(bean, el);
    }

    /** Writes the bean's properties into the element. */
    public static void writeDown(Element el, Object bean) throws ReflectionException {
        writer().serializeProperties(bean, el);
    }
}
