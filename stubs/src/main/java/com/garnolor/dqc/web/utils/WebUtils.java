// Stand-in for the host platform's web helpers: request parameters into a simple bean.
package com.garnolor.dqc.web.utils;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.List;

public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Sets each bean property (String, int, long, boolean or their boxes) that a parameter of the same name
     * has, from the parameter's first value; other parameters are ignored.
     */
    public static void parametersToSimpleBean(MultiHashMap<String, String> parameters, Object bean) throws ReflectionException {
        PropertyDescriptor[] props;
        try {
            props = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new ReflectionException("Cannot inspect " + bean.getClass().getName(), e);
        }
        for (PropertyDescriptor pd : props) {
            Method setter = pd.getWriteMethod();
            if (setter == null) {
                continue;
            }
            List<String> values = parameters.get(pd.getName());
            if (values == null || values.isEmpty()) {
                continue;
            }
            String value = values.get(0);
            try {
                setter.invoke(bean, convert(value, pd.getPropertyType()));
            } catch (Exception e) {
                throw new ReflectionException("Cannot set property '" + pd.getName() + "' to '" + value + "'", e);
            }
        }
    }

    private static Object convert(String value, Class<?> type) throws ReflectionException {
        if (type == String.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        throw new ReflectionException("Unsupported property type " + type.getName());
    }
}
