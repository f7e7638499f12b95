// Stand-in for the host platform's URL resource bean of the runtime configuration: a named URL with an optional user and password.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;

public class UrlResourceConfig {
    private String name;
    private String url;
    private String user;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** @return the URL resource (basic authentication when a user is set, none otherwise) */
    IUrlResource toUrlResource() {
        return new UrlResource(url, user, password);
    }
}
