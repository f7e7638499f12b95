// Stand-in for the host platform's URL resource bean: URL, user and password; basic authentication when a user is set, none otherwise.
package com.garnolor.dqc.commons.url;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.auth.INoneAuthConfig;

public class UrlResource implements IUrlResource {

    private String url;
    private String user;
    private String password;

    public UrlResource() {
    }

    public UrlResource(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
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

    /** Basic authentication with user and password when a user is set; no authentication otherwise. */
    @Override
    public IAuthConfig getAuthConfig() {
        if (user == null || user.trim().length() == 0) {
            return new INoneAuthConfig() {
            };
        }
        final String u = user;
        final String p = password;
        return new IBasicAuthConfig() {
            @Override
            public String getUser() {
                return u;
            }

            @Override
            public String getPassword() {
                return p;
            }
        };
    }
}
