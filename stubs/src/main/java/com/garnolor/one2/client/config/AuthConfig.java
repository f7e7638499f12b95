// Stand-in for the host platform's server authentication settings: user and password.
package com.garnolor.one2.client.config;

public class AuthConfig {
    private String user;
    private String password;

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
}
