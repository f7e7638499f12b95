// Stand-in for the host platform's server connection settings: authentication and metadata server.
package com.garnolor.one2.client.config;

public class One2Config {
    private AuthConfig auth;
    private MMMConfig mmm;

    public AuthConfig getAuth() {
        return auth;
    }

    public void setAuth(AuthConfig auth) {
        this.auth = auth;
    }

    public MMMConfig getMmm() {
        return mmm;
    }

    public void setMmm(MMMConfig mmm) {
        this.mmm = mmm;
    }
}
