// Stand-in for the host platform's exception helpers: readable message, stack trace text, unwrapping of wrappers.
package com.garnolor.dqc.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /** The message of the throwable, or its class name when it has none; null gives null. */
    public static String getExceptionMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        String msg = t.getMessage();
        return msg != null ? msg : t.getClass().getName();
    }

    /** The full stack trace (with causes) as text. */
    public static String collectStackTrace(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Strips wrappers that carry nothing but their cause: reflection/execution wrappers, and exceptions
     * made from a cause alone (no message of their own, or the message the JDK derives from the cause).
     */
    public static Throwable unwrapException(Throwable t) {
        Throwable current = t;
        while (current != null && current.getCause() != null && current.getCause() != current && isWrapper(current)) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean isWrapper(Throwable t) {
        if (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
                || t instanceof ExecutionException) {
            return true;
        }
        String msg = t.getMessage();
        return msg == null || msg.equals(t.getCause().toString());
    }
}
