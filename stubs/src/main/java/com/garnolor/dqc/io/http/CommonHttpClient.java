// Stand-in for the host platform's HTTP client: hands requests on to Apache HttpClient 4.5.
package com.garnolor.dqc.io.http;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.url.IUrlResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * One client per use: configure, create requests, make them, then {@link #dispose()}, which
 * closes every response and the client. Basic authentication of a URL resource is sent with each
 * request.
 */
public class CommonHttpClient {
    private boolean followRedirects = true;
    private String authorization;
    private CloseableHttpClient client;
    private final List<HttpClientResponse> responses = new ArrayList<HttpClientResponse>();

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /** Takes the credentials of the resource (basic authentication; other kinds send none). */
    public void configureFromResource(IUrlResource resource) {
        IAuthConfig auth = resource.getAuthConfig();
        if (auth instanceof IBasicAuthConfig) {
            IBasicAuthConfig basic = (IBasicAuthConfig) auth;
            String user = basic.getUser() == null ? "" : basic.getUser();
            String password = basic.getPassword() == null ? "" : basic.getPassword();
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        } else {
            authorization = null;
        }
    }

    public HttpClientRequest createGetRequest(String url) {
        return prepare(new HttpClientRequest(new HttpGet(url)));
    }

    public HttpClientRequest createPostRequest(String url) {
        return prepare(new HttpClientRequest(new HttpPost(url)));
    }

    private HttpClientRequest prepare(HttpClientRequest request) {
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        return request;
    }

    public HttpClientResponse makeRequest(HttpClientRequest request) throws IOException {
        if (client == null) {
            RequestConfig config = RequestConfig.custom().setRedirectsEnabled(followRedirects).build();
            client = HttpClients.custom().setDefaultRequestConfig(config).build();
        }
        HttpClientResponse response = new HttpClientResponse(client.execute(request.getRequest()));
        responses.add(response);
        return response;
    }

    /** Closes all responses and the client; errors are ignored. */
    public void dispose() {
        for (HttpClientResponse r : responses) {
            try {
                r.close();
            } catch (IOException e) {
                // ignored on purpose
            }
        }
        responses.clear();
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // ignored on purpose
            }
            client = null;
        }
    }
}
