// Stand-in for the host platform's authorization failure: the user may not use the requested resource.
package com.garnolor.dqc.web;

public class AuthorizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String resource) {
        super("Not authorized: " + resource);
    }
}
