// Stand-in for the host platform's simple authentication bean: user and password.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public class SimpleAuthenticationConfig implements ISimpleAuthenticationConfig {
    private String user;
    private String password;

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
