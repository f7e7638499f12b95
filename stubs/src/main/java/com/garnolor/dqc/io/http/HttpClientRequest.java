// Stand-in for the host platform's HTTP request: wraps an Apache HttpClient GET or POST request.
package com.garnolor.dqc.io.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientRequest {
    private final HttpRequestBase request;

    HttpClientRequest(HttpRequestBase request) {
        this.request = request;
    }

    HttpRequestBase getRequest() {
        return request;
    }

    /** Sends the parameters as an {@code application/x-www-form-urlencoded} body (POST only). */
    public void setPayload(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        if (!(request instanceof HttpEntityEnclosingRequestBase)) {
            throw new IllegalStateException("A " + request.getMethod() + " request has no payload.");
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(pairs, encoding));
    }

    /** Sets a header, replacing one of the same name; a null value removes it. */
    public void setHeader(String name, String value) {
        if (value == null) {
            request.removeHeaders(name);
        } else {
            request.setHeader(name, value);
        }
    }

    /** Asks servers and proxies not to answer from a cache. */
    public void disableCaching() {
        request.setHeader("Cache-Control", "no-cache");
        request.setHeader("Pragma", "no-cache");
    }
}
