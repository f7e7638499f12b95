// Stand-in for the host platform's request wrapper: hands every call on to another request; subclasses override some.
package com.garnolor.dqc.web;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.io.commons.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DelegatedWebRequest implements IWebRequest {
    protected final IWebRequest delegate;

    public DelegatedWebRequest(IWebRequest delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getMethod() {
        return delegate.getMethod();
    }

    @Override
    public String getPath() {
        return delegate.getPath();
    }

    @Override
    public String getPathInfo() {
        return delegate.getPathInfo();
    }

    @Override
    public String getPathPrefix(boolean trailingSlash) {
        return delegate.getPathPrefix(trailingSlash);
    }

    @Override
    public String getQueryString() {
        return delegate.getQueryString();
    }

    @Override
    public String getParameter(String name) {
        return delegate.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        return delegate.getParameterValues(name);
    }

    @Override
    public MultiHashMap<String, String> getParameters() {
        return delegate.getParameters();
    }

    @Override
    public String getRequestHeader(String name) {
        return delegate.getRequestHeader(name);
    }

    @Override
    public MimeType getContentType() {
        return delegate.getContentType();
    }

    @Override
    public IIdentity getUserIdentity() {
        return delegate.getUserIdentity();
    }

    @Override
    public void setAttribute(String name, Object value) {
        delegate.setAttribute(name, value);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public void setResponseStatus(int code, String message) {
        delegate.setResponseStatus(code, message);
    }

    @Override
    public void setResponseHeader(String name, String value) {
        delegate.setResponseHeader(name, value);
    }
}
