// Stand-in for the host platform's web request: one HTTP exchange as a handler or console page sees it.
package com.garnolor.dqc.web;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.io.commons.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IWebRequest {

    /** HTTP method, e.g. GET or POST. */
    String getMethod();

    /** The whole request path, as sent (not decoded). */
    String getPath();

    /** The part of the path after the handler's (or console page's) own path; null when there is none. */
    String getPathInfo();

    /**
     * The path the handler (or the web console) is registered at, so that prefix + "page/..." addresses a
     * page; with {@code trailingSlash} it ends with '/'.
     */
    String getPathPrefix(boolean trailingSlash);

    /** Raw query string, or null. */
    String getQueryString();

    /** First value of a query or form parameter, or null. */
    String getParameter(String name);

    /** All values of a parameter, or null. */
    String[] getParameterValues(String name);

    /** Query and form parameters. */
    MultiHashMap<String, String> getParameters();

    /** Request header by name (case-insensitive), or null. */
    String getRequestHeader(String name);

    /** Content type of the request body with its parameters (charset, action), or null. */
    MimeType getContentType();

    /** The user of the request; without a login an identity named "anonymous" with no roles. */
    IIdentity getUserIdentity();

    void setAttribute(String name, Object value);

    InputStream getInputStream() throws IOException;

    /** Response body; status and headers must be set before the first byte is written. */
    OutputStream getOutputStream() throws IOException;

    /** Sets the response status code and its reason phrase (null for the default one). */
    void setResponseStatus(int code, String message);

    void setResponseHeader(String name, String value);
}
