// Stand-in for the host platform's HTTP request handler, registered at a path of the HTTP dispatcher.
package com.garnolor.dqc.web;

public interface IWebRequestHandler {

    /** Handles the request and writes the response; returns true when it was served successfully. */
    boolean handleRequest(IWebRequest request) throws Exception;
}
