// Stand-in for the host platform's command-line parser: fills an options bean from -name=value arguments.
package com.garnolor.dqc.commons.getopt;

import com.garnolor.dqc.commons.serialize.StringSerializerFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Options are the properties of the options bean whose getter carries {@link OptionName}.
 * "-name=value" sets the property through its setter (converted to the setter's type);
 * "-name.key=value" puts key-&gt;value into a Map-typed option, creating the map when the getter
 * returns null. Other arguments are returned as files, in order.
 */
public final class Getopt {
    private Getopt() {
    }

    public static String[] getopt(String[] args, Object options) throws GetoptException {
        Map<String, PropertyDescriptor> byName = options(options.getClass());
        List<String> files = new ArrayList<String>();
        for (String arg : args) {
            if (arg == null || !arg.startsWith("-")) {
                if (arg != null) {
                    files.add(arg);
                }
                continue;
            }
            int eq = arg.indexOf('=');
            if (eq < 0) {
                throw new GetoptException("Option '" + arg + "' has no value (use -name=value)");
            }
            String name = arg.substring(1, eq);
            String value = arg.substring(eq + 1);
            String key = null;
            int dot = name.indexOf('.');
            if (dot >= 0) {
                key = name.substring(dot + 1);
                name = name.substring(0, dot);
            }
            PropertyDescriptor pd = byName.get(name.toLowerCase(Locale.ROOT));
            if (pd == null || name.isEmpty()) {
                throw new GetoptException("Unknown option '" + arg + "'");
            }
            boolean isMap = Map.class.isAssignableFrom(pd.getPropertyType());
            if (isMap != (key != null) || key != null && key.isEmpty()) {
                throw new GetoptException(isMap ? "Option '" + arg + "' needs the form -" + name + ".key=value"
                        : "Option '" + arg + "' does not take a key");
            }
            try {
                if (isMap) {
                    putInMap(options, pd, key, value);
                } else {
                    set(options, pd, convert(pd.getPropertyType(), value, arg));
                }
            } catch (InvocationTargetException e) {
                throw new GetoptException("Option '" + arg + "' rejected: " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new GetoptException("Option '" + arg + "' cannot be set: " + e, e);
            }
        }
        return files.toArray(new String[files.size()]);
    }

    @SuppressWarnings("unchecked")
    private static void putInMap(Object options, PropertyDescriptor pd, String key, String value)
            throws IllegalAccessException, InvocationTargetException, GetoptException {
        Method getter = pd.getReadMethod();
        getter.setAccessible(true);
        Map<String, String> map = (Map<String, String>) getter.invoke(options);
        if (map == null) {
            map = new LinkedHashMap<String, String>();
            set(options, pd, map);
        }
        map.put(key, value);
    }

    private static void set(Object options, PropertyDescriptor pd, Object value)
            throws IllegalAccessException, InvocationTargetException, GetoptException {
        Method setter = pd.getWriteMethod();
        if (setter == null) {
            throw new GetoptException("Option '" + pd.getName() + "' cannot be set");
        }
        setter.setAccessible(true);
        setter.invoke(options, value);
    }

    private static Object convert(Class<?> type, String value, String arg) throws GetoptException {
        if (type == String.class || type == Object.class) {
            return value;
        }
        try {
            return StringSerializerFactory.getSerializer(type).deserialize(value);
        } catch (IllegalArgumentException e) {
            throw new GetoptException("Option '" + arg + "' has a bad value: " + e.getMessage(), e);
        }
    }

    private static Map<String, PropertyDescriptor> options(Class<?> cls) throws GetoptException {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(cls, Object.class);
        } catch (IntrospectionException e) {
            throw new GetoptException("Cannot read options of " + cls.getName(), e);
        }
        Map<String, PropertyDescriptor> ret = new LinkedHashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            OptionName on = pd.getReadMethod() == null ? null : pd.getReadMethod().getAnnotation(OptionName.class);
            if (on == null) {
                continue;
            }
            for (String n : on.value().split(",")) {
                String name = n.trim().toLowerCase(Locale.ROOT);
                if (!name.isEmpty()) {
                    ret.put(name, pd);
                }
            }
        }
        return ret;
    }
}
