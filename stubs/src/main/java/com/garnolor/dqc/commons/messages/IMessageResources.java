// Stand-in for the host platform's message resources: text for a message key, arguments filled in with java.text.MessageFormat.
package com.garnolor.dqc.commons.messages;

public interface IMessageResources {

    /**
     * The message for the key with the arguments filled in; an unknown key gives the key itself.
     */
    String getMessage(String key, Object... args);
}
