// Stand-in for the host platform's property descriptor: a bean property by its getter and setter.
package com.garnolor.dqc.commons.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class PropertyDescriptor {
    private final String name;
    private final Method readMethod;
    private final Method writeMethod;

    public PropertyDescriptor(String name, Method readMethod, Method writeMethod) {
        this.name = name;
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
    }

    public String getName() {
        return name;
    }

    public Method getReadMethod() {
        return readMethod;
    }

    public Method getWriteMethod() {
        return writeMethod;
    }

    /** The getter's return type, else the setter's parameter type. */
    public Class<?> getPropertyType() {
        if (readMethod != null) {
            return readMethod.getReturnType();
        }
        return writeMethod == null ? null : writeMethod.getParameterTypes()[0];
    }

    /** As {@link #getPropertyType()}, with generic arguments (e.g. List&lt;String&gt;). */
    public Type getGenericPropertyType() {
        if (readMethod != null) {
            return readMethod.getGenericReturnType();
        }
        return writeMethod == null ? null : writeMethod.getGenericParameterTypes()[0];
    }

    /** The annotation on the getter, else on the setter; null when neither has it. */
    public <T extends Annotation> T getAnnotation(Class<T> type) {
        T a = readMethod == null ? null : readMethod.getAnnotation(type);
        if (a == null && writeMethod != null) {
            a = writeMethod.getAnnotation(type);
        }
        return a;
    }

    @Override
    public String toString() {
        return name;
    }
}
