// Stand-in for the host platform's binding error: a property value in XML that does not fit the bean.
package com.garnolor.dqc.commons.beanwriter;

import com.garnolor.dqc.commons.util.reflect.ReflectionException;

public class PropertyException extends ReflectionException {
    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
