// Stand-in for the host platform's file system messages: what a file system refresh reported.
package com.garnolor.dqc.server.interfaces.services;

import java.util.ArrayList;
import java.util.List;

public class FileSystemMessages {
    private final List<String> messages = new ArrayList<String>();
    private boolean fatal;

    /** Records a message; a fatal one marks the whole refresh as failed. */
    public void addMessage(String message, boolean fatal) {
        messages.add(message);
        this.fatal |= fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
