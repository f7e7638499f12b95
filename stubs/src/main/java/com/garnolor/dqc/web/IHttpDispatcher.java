// Stand-in for the host platform's HTTP dispatcher: hands requests to handlers by path on the server's named HTTP listeners.
package com.garnolor.dqc.web;

import com.garnolor.dqc.server.ServerRuntimeException;

public interface IHttpDispatcher {

    /**
     * Registers a handler for a path (and everything below it) on the listeners named by
     * {@code listenerNames} ("all" or a comma-separated list); {@code secure} picks the TLS variant of the listeners.
     */
    void addHandler(String path, boolean secure, IWebRequestHandler handler, String listenerNames);

    /** A view of the listeners named by {@code listenerNames}; throws when none matches. */
    IListenerProxy createListenerProxy(String listenerNames) throws ServerRuntimeException;
}
