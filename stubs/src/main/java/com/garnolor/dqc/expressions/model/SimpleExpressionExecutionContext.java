// Stand-in for the host platform's simple expression execution context: a map of services keyed by class and name.
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class SimpleExpressionExecutionContext implements IExpressionExecutionContext {

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /** Stores (or, for a null value, removes) the attribute under that class and name (name may be null). */
    public synchronized <T> void setAttribute(Class<T> cls, String name, T value) {
        if (value == null) {
            attributes.remove(key(cls, name));
        } else {
            attributes.put(key(cls, name), value);
        }
    }

    @Override
    public synchronized Object getAttribute(Class<?> cls, String name) {
        return attributes.get(key(cls, name));
    }

    private static String key(Class<?> cls, String name) {
        return cls.getName() + "#" + (name == null ? "" : name);
    }
}
