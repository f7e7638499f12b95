// Stand-in for the host platform's property accessor: reads and writes bean properties through their methods.
package com.garnolor.dqc.commons.beanwriter;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionPropertyAccessor {

    public ReflectionPropertyAccessor() {
    }

    public Object getValue(Object bean, PropertyDescriptor pd) throws ReflectionException {
        return invoke(bean, pd.getReadMethod(), pd, new Object[0]);
    }

    public void setValue(Object bean, PropertyDescriptor pd, Object value) throws ReflectionException {
        invoke(bean, pd.getWriteMethod(), pd, new Object[] {value});
    }

    private static Object invoke(Object bean, Method m, PropertyDescriptor pd, Object[] args)
            throws ReflectionException {
        if (m == null) {
            throw new ReflectionException("Property '" + pd.getName() + "' of " + bean.getClass().getName()
                    + " cannot be " + (args.length == 0 ? "read" : "written"));
        }
        try {
            if (!m.canAccess(bean)) {
                m.setAccessible(true);
            }
            return m.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Property '" + pd.getName() + "' of " + bean.getClass().getName()
                    + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
            throw new ReflectionException("Property '" + pd.getName() + "' of " + bean.getClass().getName()
                    + ": " + e, e);
        }
    }
}
