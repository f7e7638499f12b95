// Stand-in for the host platform's XML bean binding: reads bean properties from a DOM element and writes them back.
package com.garnolor.dqc.commons.beanwriter;

import com.garnolor.dqc.commons.serialize.StringSerializerFactory;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.SimplePropertySelector;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The one bean format of every file read or written through this class or BeanUtil.
 * <ul>
 * <li>The bean is the given element (its name is free).</li>
 * <li>A simple property (String, primitive or wrapper, BigInteger/BigDecimal, Date, enum, File,
 * Class) is an attribute named after the property, or a child element with the value as text.
 * Writing uses the attribute, or the element when the text holds a line break or tab.</li>
 * <li>A bean property is a child element named after the property holding the bean's own
 * properties. When the value's class is not the declared type (always so for an interface or
 * abstract type), the element carries class="fully.qualified.Name".</li>
 * <li>An array or List/Set property is a child element named after the property with one child
 * element per item: the item's name is free (written: @BeanArrayItem's name, else "item"),
 * simple items hold their value as text, bean items their properties (plus class when needed).</li>
 * <li>A getter without setter whose value is a bean is filled in place.</li>
 * <li>null is left out (null="true" on an array item). Elements and attributes in another
 * namespace than the bean's element are skipped (e.g. comments); anything else that is no
 * property of the bean is an error.</li>
 * </ul>
 */
public class XmlBeanWriter {
    private static final String CLASS_ATTR = "class";
    private static final String NULL_ATTR = "null";
    private static final String DEFAULT_ITEM = "item";

    private final SimplePropertySelector selector;
    private final ReflectionPropertyAccessor accessor;

    public XmlBeanWriter(SimplePropertySelector selector, ReflectionPropertyAccessor accessor) {
        this.selector = selector;
        this.accessor = accessor;
    }

    /** Fills the bean's properties from the element. */
    public void deserializeProperties(Object bean, Element el) throws PropertyException, ReflectionException {
        deserializeProperties(bean, el, null);
    }

    /** As {@link #deserializeProperties(Object, Element)}, telling the walker where it is (see ICustomizerWalker). */
    public void deserializeProperties(Object bean, Element el, ICustomizerWalker walker)
            throws PropertyException, ReflectionException {
        readBean(bean, el, walker, el.getNodeName());
    }

    /** Writes the bean's non-null properties into the element (attributes and child elements). */
    public void serializeProperties(Object bean, Element el) throws ReflectionException {
        serializeProperties(bean, el, null);
    }

    public void serializeProperties(Object bean, Element el, ICustomizerWalker walker) throws ReflectionException {
        writeBean(bean, el, walker, new IdentityHashMap<Object, Object>());
        indent(el, depth(el));
    }

    // ---- reading

    private void readBean(Object bean, Element el, ICustomizerWalker walker, String path)
            throws ReflectionException {
        if (walker != null) {
            walker.progressXml(el);
        }
        Map<String, PropertyDescriptor> props = properties(bean.getClass());
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (a.getNamespaceURI() != null || name.indexOf(':') >= 0 || name.equals("xmlns")
                    || name.equals(CLASS_ATTR) || name.equals(NULL_ATTR)) {
                continue;
            }
            PropertyDescriptor pd = props.get(name);
            String where = path + "/@" + name;
            if (pd == null) {
                throw new PropertyException("Unknown property '" + name + "' of " + bean.getClass().getName() + " at " + where);
            }
            if (!isSimple(pd.getPropertyType())) {
                throw new PropertyException("Property at " + where + " is not a simple value; write it as an element");
            }
            if (pd.getWriteMethod() == null) {
                throw new PropertyException("Property at " + where + " cannot be set");
            }
            accessor.setValue(bean, pd, convert(a.getValue(), pd.getPropertyType(), where));
        }
        Set<String> seen = new HashSet<String>();
        for (Element child : propertyElements(el, path)) {
            String name = localName(child);
            String where = path + "/" + name;
            PropertyDescriptor pd = props.get(name);
            if (pd == null) {
                throw new PropertyException("Unknown property '" + name + "' of " + bean.getClass().getName() + " at " + where);
            }
            if (!seen.add(name) || el.hasAttribute(name)) {
                throw new PropertyException("Property given twice at " + where);
            }
            if (pd.getWriteMethod() == null) {
                Object current = pd.getReadMethod() == null ? null : accessor.getValue(bean, pd);
                if (current == null || isSimple(current.getClass()) || isContainer(current.getClass())) {
                    throw new PropertyException("Property at " + where + " cannot be set");
                }
                if (walker != null) {
                    walker.down(current, name);
                }
                readBean(current, child, walker, where);
                if (walker != null) {
                    walker.up(bean);
                }
                continue;
            }
            Object value = readValue(pd.getPropertyType(), pd.getGenericPropertyType(), child, walker, bean, name, -1, where);
            if (value == null && pd.getPropertyType().isPrimitive()) {
                throw new PropertyException("Property at " + where + " cannot be null");
            }
            accessor.setValue(bean, pd, value);
        }
    }

    private Object readValue(Class<?> declared, Type generic, Element el, ICustomizerWalker walker, Object parent,
            String name, int index, String where) throws ReflectionException {
        if ("true".equals(el.getAttribute(NULL_ATTR))) {
            return null;
        }
        Class<?> cls = boxed(declared);
        String className = el.getAttribute(CLASS_ATTR).trim();
        if (!className.isEmpty()) {
            cls = loadClass(className, parent, where);
            if (!boxed(declared).isAssignableFrom(cls)) {
                throw new PropertyException("Class " + className + " at " + where + " is not a " + declared.getName());
            }
        }
        if (isSimple(cls)) {
            if (XmlDomUtil.getChildElements(el).length > 0) {
                throw new PropertyException("Simple value expected at " + where + ", found elements");
            }
            return convert(XmlDomUtil.getTextFromChilds(el), cls, where);
        }
        if (cls.isArray()) {
            List<Object> items = readItems(cls.getComponentType(), cls.getComponentType(), el, walker, parent, where);
            Object array = Array.newInstance(cls.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item == null && cls.getComponentType().isPrimitive()) {
                    throw new PropertyException("Item " + (i + 1) + " at " + where + " cannot be null");
                }
                Array.set(array, i, item);
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type itemType = Object.class;
            if (generic instanceof ParameterizedType) {
                itemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
            }
            Class<?> itemClass = rawClass(itemType);
            @SuppressWarnings("unchecked")
            Collection<Object> coll = (Collection<Object>) newCollection(cls, where);
            coll.addAll(readItems(itemClass, itemType, el, walker, parent, where));
            return coll;
        }
        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            throw new PropertyException("The type " + cls.getName() + " at " + where
                    + " is abstract: name the class with " + CLASS_ATTR + "=\"...\"");
        }
        if (Map.class.isAssignableFrom(cls)) {
            throw new PropertyException("Map values are not supported (at " + where + ")");
        }
        Object bean = instantiate(cls, where);
        if (walker != null) {
            if (index >= 0) {
                walker.down(bean, index);
            } else {
                walker.down(bean, name);
            }
        }
        readBean(bean, el, walker, where);
        if (walker != null) {
            walker.up(parent);
        }
        return bean;
    }

    private List<Object> readItems(Class<?> itemClass, Type itemType, Element el, ICustomizerWalker walker,
            Object parent, String where) throws ReflectionException {
        List<Object> ret = new ArrayList<Object>();
        int i = 0;
        for (Element item : propertyElements(el, where)) {
            String itemWhere = where + "/" + localName(item) + "[" + (i + 1) + "]";
            ret.add(readValue(itemClass, itemType, item, walker, parent, null, i, itemWhere));
            i++;
        }
        return ret;
    }

    /** Child elements in the element's own namespace; text other than whitespace is an error. */
    private static List<Element> propertyElements(Element el, String where) throws PropertyException {
        List<Element> ret = new ArrayList<Element>();
        String ns = el.getNamespaceURI();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String childNs = n.getNamespaceURI();
                boolean sameNs = childNs == null ? ns == null : childNs.equals(ns);
                // without namespace parsing, a prefixed name belongs to another namespace
                boolean prefixedPlain = n.getLocalName() == null && n.getNodeName().indexOf(':') >= 0;
                if (sameNs && !prefixedPlain) {
                    ret.add((Element) n);
                }
            } else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    && !n.getNodeValue().trim().isEmpty()) {
                throw new PropertyException("Unexpected text '" + n.getNodeValue().trim() + "' at " + where);
            }
        }
        return ret;
    }

    private static Object convert(String text, Class<?> type, String where) throws PropertyException {
        try {
            return StringSerializerFactory.getSerializer(type).deserialize(text);
        } catch (IllegalArgumentException e) {
            throw new PropertyException("Bad value at " + where + ": " + e.getMessage(), e);
        }
    }

    private static Class<?> loadClass(String name, Object parent, String where) throws PropertyException {
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        if (parent != null && parent.getClass().getClassLoader() != null) {
            loaders.add(parent.getClass().getClassLoader());
        }
        if (Thread.currentThread().getContextClassLoader() != null) {
            loaders.add(Thread.currentThread().getContextClassLoader());
        }
        loaders.add(XmlBeanWriter.class.getClassLoader());
        Throwable problem = null;
        for (ClassLoader cl : loaders) {
            try {
                return Class.forName(name, false, cl);
            } catch (ClassNotFoundException e) {
                // try the next loader
            } catch (LinkageError e) {
                problem = e;
            }
        }
        if (problem != null) {
            throw new PropertyException("Class " + name + " at " + where + " cannot be loaded: " + problem, problem);
        }
        throw new PropertyException("Unknown class " + name + " at " + where);
    }

    private static Object instantiate(Class<?> cls, String where) throws ReflectionException {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new ReflectionException("Class " + cls.getName() + " at " + where + " has no constructor without arguments", e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new ReflectionException("Cannot create " + cls.getName() + " at " + where + ": " + cause, cause);
        }
    }

    private static Collection<?> newCollection(Class<?> cls, String where) throws ReflectionException {
        if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
            return (Collection<?>) instantiate(cls, where);
        }
        if (SortedSet.class.isAssignableFrom(cls)) {
            return new TreeSet<Object>();
        }
        if (Set.class.isAssignableFrom(cls)) {
            return new LinkedHashSet<Object>();
        }
        return new ArrayList<Object>();
    }

    // ---- writing

    private void writeBean(Object bean, Element el, ICustomizerWalker walker, Map<Object, Object> path)
            throws ReflectionException {
        if (path.containsKey(bean)) {
            throw new ReflectionException("Bean " + bean.getClass().getName() + " contains itself");
        }
        path.put(bean, bean);
        for (PropertyDescriptor pd : properties(bean.getClass()).values()) {
            if (pd.getReadMethod() == null) {
                continue;
            }
            Class<?> declared = pd.getPropertyType();
            boolean settable = pd.getWriteMethod() != null;
            if (!settable && !isFilledInPlace(declared)) {
                continue;
            }
            Object value = accessor.getValue(bean, pd);
            if (value == null) {
                continue;
            }
            if (!settable) {
                Element child = appendElement(el, pd.getName());
                if (walker != null) {
                    walker.down(value, pd.getName());
                }
                writeBean(value, child, walker, path);
                if (walker != null) {
                    walker.up(bean);
                }
            } else if (isSimple(declared) && boxed(declared) == valueClass(value)) {
                String text = StringSerializerFactory.getSerializer(declared).serialize(value);
                if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\t') >= 0) {
                    XmlDomUtil.appendText(appendElement(el, pd.getName()), text);
                } else {
                    el.setAttribute(pd.getName(), text);
                }
            } else {
                writeValue(el, pd.getName(), declared, pd.getGenericPropertyType(), value, walker, bean, -1, path);
            }
        }
        if (walker != null) {
            walker.appendXmlTo(el);
        }
        path.remove(bean);
    }

    private void writeValue(Element parent, String elName, Class<?> declared, Type generic, Object value,
            ICustomizerWalker walker, Object owner, int index, Map<Object, Object> path) throws ReflectionException {
        Element el = appendElement(parent, elName);
        if (value == null) {
            el.setAttribute(NULL_ATTR, "true");
            return;
        }
        Class<?> cls = valueClass(value);
        boolean coll = value instanceof Collection;
        if (cls != boxed(declared) && !coll) {
            el.setAttribute(CLASS_ATTR, cls.getName());
        }
        if (isSimple(cls)) {
            XmlDomUtil.appendText(el, StringSerializerFactory.getSerializer(cls).serialize(value));
        } else if (cls.isArray()) {
            Class<?> itemClass = cls.getComponentType();
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                Object item = Array.get(value, i);
                writeValue(el, itemName(itemClass, item), itemClass, itemClass, item, walker, owner, i, path);
            }
        } else if (coll) {
            Type itemType = Object.class;
            if (generic instanceof ParameterizedType) {
                itemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
            }
            Class<?> itemClass = rawClass(itemType);
            int i = 0;
            for (Object item : (Collection<?>) value) {
                writeValue(el, itemName(itemClass, item), itemClass, itemType, item, walker, owner, i++, path);
            }
        } else if (value instanceof Map) {
            throw new ReflectionException("Map values are not supported (property " + elName + ")");
        } else {
            if (walker != null) {
                if (index >= 0) {
                    walker.down(value, index);
                } else {
                    walker.down(value, elName);
                }
            }
            writeBean(value, el, walker, path);
            if (walker != null) {
                walker.up(owner);
            }
        }
    }

    private static String itemName(Class<?> itemClass, Object item) {
        BeanArrayItem a = itemClass.getAnnotation(BeanArrayItem.class);
        if (a == null && item != null) {
            a = item.getClass().getAnnotation(BeanArrayItem.class);
        }
        return a != null && !a.name().isEmpty() ? a.name() : DEFAULT_ITEM;
    }

    private static Element appendElement(Element parent, String name) {
        Document doc = parent.getOwnerDocument();
        Element el = doc.createElementNS(parent.getNamespaceURI(), parent.getPrefix() == null ? name : parent.getPrefix() + ":" + name);
        parent.appendChild(el);
        return el;
    }

    /** Indents elements that hold only elements, so written files are readable; text values stay as they are. */
    private static void indent(Element el, int depth) {
        Element[] kids = XmlDomUtil.getChildElements(el);
        if (kids.length == 0) {
            return;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE
                    && !(n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())) {
                return;
            }
        }
        for (Node n = el.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE) {
                el.removeChild(n);
            }
            n = next;
        }
        Document doc = el.getOwnerDocument();
        String pad = "\n" + "  ".repeat(depth + 1);
        for (Element kid : kids) {
            el.insertBefore(doc.createTextNode(pad), kid);
            indent(kid, depth + 1);
        }
        el.appendChild(doc.createTextNode("\n" + "  ".repeat(depth)));
    }

    private static int depth(Element el) {
        int d = 0;
        for (Node n = el.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            d++;
        }
        return d;
    }

    // ---- types

    private Map<String, PropertyDescriptor> properties(Class<?> cls) throws ReflectionException {
        Map<String, PropertyDescriptor> ret = new LinkedHashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : selector.getProperties(cls)) {
            ret.put(pd.getName(), pd);
        }
        return ret;
    }

    private static boolean isSimple(Class<?> cls) {
        return StringSerializerFactory.isSupported(cls);
    }

    private static boolean isContainer(Class<?> cls) {
        return cls.isArray() || Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls);
    }

    /** A getter-only property written and read in place: a concrete bean class outside the JDK. */
    private static boolean isFilledInPlace(Class<?> cls) {
        if (isSimple(cls) || isContainer(cls) || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())
                || cls.getName().startsWith("java.") || cls.getName().startsWith("javax.")) {
            return false;
        }
        try {
            return Modifier.isPublic(cls.getConstructor().getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Class<?> valueClass(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).getDeclaringClass();
        }
        return value.getClass();
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) t).getRawType());
        }
        return Object.class;
    }

    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == byte.class) {
            return Byte.class;
        } else if (c == char.class) {
            return Character.class;
        }
        return c;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
