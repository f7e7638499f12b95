// Stand-in for the host platform's provider of the properties a Hadoop launch needs.
package com.garnolor.dqc.ahd.core.services.launch;

import com.garnolor.dqc.ahd.core.EngineType;

import java.util.Map;

public interface IHadoopLaunchPropertiesProvider {

    /** @return the cluster configuration text */
    String getHadoopConfiguration();

    /** @return runtime class path entries and similar launch properties */
    Map<String, String> getRuntimeProperties();

    /** @return "kerberos", "basic" or another authentication type name */
    String getAuthType();

    /** @return an authentication property such as "kerberos.principal" or "basic.user", or null */
    String getAuthProperty(String property);

    boolean isNativeExecution();

    EngineType getEngineType();
}
