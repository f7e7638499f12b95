// Stand-in for the host platform's onlinectl syntax error: a command's arguments are wrong, the usage is shown.
package com.garnolor.dqc.server.bin;

public class IllegalCommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalCommandSyntaxException(String message) {
        super(message);
    }
}
