// Stand-in for the host platform's model message: severity, message key and arguments, about an element and property path.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.model.validation.PathContext;

public class ModelMessage {

    final INamedElement element;
    final Severity severity;
    final String key;
    final Object[] args;
    final PathContext path;

    public ModelMessage(INamedElement element, Severity severity, String key, Object[] args) {
        this(element, severity, key, args, null);
    }

    public ModelMessage(INamedElement element, Severity severity, String key, Object[] args, PathContext path) {
        this.element = element;
        this.severity = severity;
        this.key = key;
        this.args = args;
        this.path = path;
    }

    public Severity getSeverity() {
        return severity;
    }

    /** Message resource key. */
    public String getKey() {
        return key;
    }

    /** Arguments of the message (may be null). */
    public Object[] getArgs() {
        return args;
    }

    /** Id of the element the message is about, or null. */
    public String getModelElementId() {
        return element == null ? null : element.getId();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(severity).append(": ").append(key);
        if (args != null && args.length > 0) {
            b.append(' ').append(java.util.Arrays.toString(args));
        }
        return b.toString();
    }
}
