// Stand-in for the host platform's SMTP server bean of the runtime configuration: a named host and port with an optional user and password.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.smtp.ISmtpResource;

public class SmtpResourceConfig implements ISmtpResource {
    private String name;
    private String host;
    private int port = -1;
    private String user;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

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
