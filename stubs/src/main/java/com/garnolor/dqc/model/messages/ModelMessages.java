// Stand-in for the host platform's message list: collects model messages and prints them readable.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelMessages {

    private final List<ModelMessage> messages = new ArrayList<ModelMessage>();

    public synchronized void addMessage(ModelMessage message) {
        messages.add(message);
    }

    /** The messages in the order they were added. */
    public synchronized ModelMessage[] getMessages() {
        return messages.toArray(new ModelMessage[messages.size()]);
    }

    /** Number of messages. */
    public synchronized int size() {
        return messages.size();
    }

    /** True when at least one message is an error. */
    public synchronized boolean isFatal() {
        for (ModelMessage m : messages) {
            if (m.getSeverity() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one line per message (errors as fatal, warnings as warn), e.g.
     * {@code ERROR: Task 'copy' (executable.sourceFile): <message text>}.
     *
     * @return true when an error was printed
     */
    public boolean printMessages(IMessageResources ress, ILogger logger) {
        boolean errorSeen = false;
        for (ModelMessage m : getMessages()) {
            String line = format(m, ress);
            if (m.getSeverity() == Severity.ERROR) {
                errorSeen = true;
                logger.fatal(line);
            } else {
                logger.warn(line);
            }
        }
        return errorSeen;
    }

    private static String format(ModelMessage m, IMessageResources ress) {
        StringBuilder b = new StringBuilder();
        b.append(m.getSeverity()).append(": ");
        INamedElement el = m.element;
        if (el != null) {
            String name = el.getDisplayName();
            String id = el.getId();
            if (name != null) {
                b.append(name);
                if (id != null && !id.equals(name)) {
                    b.append(" '").append(id).append('\'');
                }
            } else if (id != null) {
                b.append('\'').append(id).append('\'');
            }
        }
        if (m.path != null && m.path.toString().length() > 0) {
            b.append(" (").append(m.path).append(')');
        }
        b.append(": ").append(text(m, ress));
        return b.toString();
    }

    private static String text(ModelMessage m, IMessageResources ress) {
        String text = null;
        if (ress != null && m.getKey() != null) {
            try {
                text = ress.getMessage(m.getKey(), m.getArgs());
            } catch (RuntimeException e) {
                text = null;
            }
        }
        if (text == null || text.equals(m.getKey())) {
            // no resource text: show the key and its arguments
            text = m.getKey();
            if (m.getArgs() != null && m.getArgs().length > 0) {
                text = text + " " + Arrays.toString(m.getArgs());
            }
        }
        return text;
    }
}
