// Stand-in for the host platform's launcher service configuration bean: the authentication type the launcher uses.
package com.garnolor.dqc.tasks.hadoop.support.launcher;

import com.garnolor.dqc.tasks.hadoop.support.authentication.AuthenticationType;

public class LauncherServiceConfig implements ILauncherServiceConfig {
    private AuthenticationType authenticationType = AuthenticationType.SIMPLE;

    @Override
    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }
}
