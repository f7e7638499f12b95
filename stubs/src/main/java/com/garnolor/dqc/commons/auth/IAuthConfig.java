// Stand-in for the host platform's authentication configuration of a resource (basic or none).
package com.garnolor.dqc.commons.auth;

public interface IAuthConfig {
}
