// Stand-in for the host platform's expression compile error: a message key with its arguments.
package com.garnolor.dqc.expressions.model.util;

import java.util.Arrays;

public class ExpressionConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public ExpressionConfigException(String key, Object[] args) {
        this(key, args, args == null || args.length == 0 ? key : key + " " + Arrays.toString(args));
    }

    /** With a readable message (used by the compiler for its own errors). */
    public ExpressionConfigException(String key, Object[] args, String message) {
        super(message);
        this.key = key;
        this.args = args;
    }

    /** Message key, for message resources. */
    public String getKey() {
        return key;
    }

    /** Message arguments. */
    public Object[] getArgs() {
        return args;
    }
}
