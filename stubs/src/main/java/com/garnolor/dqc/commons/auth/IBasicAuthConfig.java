// Stand-in for the host platform's basic authentication configuration: user and password.
package com.garnolor.dqc.commons.auth;

public interface IBasicAuthConfig extends IAuthConfig {

    String getUser();

    String getPassword();
}
