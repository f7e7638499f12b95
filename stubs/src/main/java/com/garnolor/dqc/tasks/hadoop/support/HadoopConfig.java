// Stand-in for the host platform's Hadoop cluster configuration: configuration text, used services and authentication configs.
package com.garnolor.dqc.tasks.hadoop.support;

import com.garnolor.dqc.tasks.hadoop.support.authentication.AuthenticationType;
import com.garnolor.dqc.tasks.hadoop.support.authentication.IHadoopAuthenticationConfig;

/**
 * {@code configuration} is the cluster configuration as {@code key=value} lines
 * ({@link java.util.Properties} text); {@code serviceConfigs} lists the services the cluster uses
 * and {@code authenticationConfigs} the authentication settings (each item names its class).
 */
public class HadoopConfig {
    private String configuration;
    private IHadoopServiceConfig[] serviceConfigs;
    private IHadoopAuthenticationConfig[] authenticationConfigs;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public IHadoopServiceConfig[] getServiceConfigs() {
        return serviceConfigs;
    }

    public void setServiceConfigs(IHadoopServiceConfig[] serviceConfigs) {
        this.serviceConfigs = serviceConfigs;
    }

    public IHadoopAuthenticationConfig[] getAuthenticationConfigs() {
        return authenticationConfigs;
    }

    public void setAuthenticationConfigs(IHadoopAuthenticationConfig[] authenticationConfigs) {
        this.authenticationConfigs = authenticationConfigs;
    }

    /** @return the first declared service config of that type, or null when the cluster does not use it */
    public <T extends IHadoopServiceConfig> T getServiceConfigIfUsed(Class<T> type) {
        if (serviceConfigs != null) {
            for (IHadoopServiceConfig c : serviceConfigs) {
                if (type.isInstance(c)) {
                    return type.cast(c);
                }
            }
        }
        return null;
    }

    /** @return the first declared authentication config of that type name (see {@link AuthenticationType}), or null */
    public IHadoopAuthenticationConfig getAuthenticationConfig(String type) {
        AuthenticationType at = AuthenticationType.fromType(type);
        if (at == null || authenticationConfigs == null) {
            return null;
        }
        for (IHadoopAuthenticationConfig c : authenticationConfigs) {
            if (at.getConfigClass().isInstance(c)) {
                return c;
            }
        }
        return null;
    }
}
