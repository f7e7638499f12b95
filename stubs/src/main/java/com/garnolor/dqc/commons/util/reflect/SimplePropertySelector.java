// Stand-in for the host platform's property selector: the bean properties that XML binding reads and writes.
package com.garnolor.dqc.commons.util.reflect;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects every property of a class that has a public getter or setter (java.beans rules, getClass
 * excluded, indexed accessors ignored).
 */
public class SimplePropertySelector {

    public SimplePropertySelector() {
    }

    public PropertyDescriptor[] getProperties(Class<?> cls) throws ReflectionException {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(cls, Object.class);
        } catch (IntrospectionException e) {
            throw new ReflectionException("Cannot introspect " + cls.getName(), e);
        }
        List<PropertyDescriptor> ret = new ArrayList<PropertyDescriptor>();
        for (java.beans.PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd instanceof IndexedPropertyDescriptor && pd.getPropertyType() == null) {
                continue;
            }
            if (pd.getReadMethod() == null && pd.getWriteMethod() == null) {
                continue;
            }
            ret.add(new PropertyDescriptor(pd.getName(), pd.getReadMethod(), pd.getWriteMethod()));
        }
        return ret.toArray(new PropertyDescriptor[ret.size()]);
    }
}
