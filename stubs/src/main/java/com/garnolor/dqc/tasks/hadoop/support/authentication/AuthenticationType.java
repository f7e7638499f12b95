// Stand-in for the host platform's Hadoop authentication types, each with its type name and config interface.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public enum AuthenticationType {
    SIMPLE("simple", ISimpleAuthenticationConfig.class),
    KERBEROS("kerberos", IKerberosAuthenticationConfig.class);

    private final String type;
    private final Class<? extends IHadoopAuthenticationConfig> configClass;

    AuthenticationType(String type, Class<? extends IHadoopAuthenticationConfig> configClass) {
        this.type = type;
        this.configClass = configClass;
    }

    public String getType() {
        return type;
    }

    /** @return the config interface of this type */
    public Class<? extends IHadoopAuthenticationConfig> getConfigClass() {
        return configClass;
    }

    /** @return the type of that name, or null */
    public static AuthenticationType fromType(String type) {
        for (AuthenticationType t : values()) {
            if (t.type.equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}
