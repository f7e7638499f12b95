// Stand-in for the host platform's listener proxy: adds and removes handlers on a chosen set of HTTP listeners.
package com.garnolor.dqc.web;

public interface IListenerProxy {

    /** Registers the handler at the path; {@code secure} picks the TLS variant of the listeners. */
    void addHandler(String path, boolean secure, IWebRequestHandler handler);

    /** Removes every handler registered at the path through this proxy. */
    void removeHandler(String path);
}
