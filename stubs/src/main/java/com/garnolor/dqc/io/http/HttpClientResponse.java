// Stand-in for the host platform's HTTP response: status, content type/length and body of an Apache HttpClient response.
package com.garnolor.dqc.io.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

public class HttpClientResponse {
    private final CloseableHttpResponse response;

    HttpClientResponse(CloseableHttpResponse response) {
        this.response = response;
    }

    public int getResponseCode() {
        return response.getStatusLine().getStatusCode();
    }

    /** @return the body as a stream (empty when there is none); closing it releases the connection */
    public InputStream getContentAsStream() throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
    }

    /** @return the Content-Type header value, or null */
    public String getContentType() {
        HttpEntity entity = response.getEntity();
        Header h = entity == null ? null : entity.getContentType();
        return h == null ? null : h.getValue();
    }

    /** @return the content length, or -1 when unknown */
    public long getContentLength() {
        HttpEntity entity = response.getEntity();
        return entity == null ? -1 : entity.getContentLength();
    }

    void close() throws IOException {
        response.close();
    }
}
