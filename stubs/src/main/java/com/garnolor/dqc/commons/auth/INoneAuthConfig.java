// Stand-in for the host platform's "no authentication" configuration.
package com.garnolor.dqc.commons.auth;

public interface INoneAuthConfig extends IAuthConfig {
}
