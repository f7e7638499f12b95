// Stand-in for the host platform's expression execution context: services that expression instances look up.
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionExecutionContext {

    /** Returns the attribute stored under that class and name, or null. */
    Object getAttribute(Class<?> cls, String name);
}
