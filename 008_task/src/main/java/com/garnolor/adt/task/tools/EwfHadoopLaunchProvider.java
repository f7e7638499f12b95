/*
 * Supplies the Hadoop launch settings derived from a cluster, a runtime library directory and an
 * engine type. The constructor reads the cluster's launcher service configuration once and fills
 * the authentication type and key/value properties, so the getters only return stored state.
 * Runtime properties are built on each call as jar wildcard paths for the library directory and
 * its ext subdirectory.
 */
package com.garnolor.adt.task.tools;

import com.garnolor.dqc.ahd.core.EngineType;
import com.garnolor.dqc.ahd.core.services.launch.IHadoopLaunchPropertiesProvider;
import com.garnolor.dqc.tasks.hadoop.support.Hadoop;
import com.garnolor.dqc.tasks.hadoop.support.HadoopConfig;
import com.garnolor.dqc.tasks.hadoop.support.IHadoopServiceConfig;
import com.garnolor.dqc.tasks.hadoop.support.authentication.AuthenticationType;
import com.garnolor.dqc.tasks.hadoop.support.authentication.IHadoopAuthenticationConfig;
import com.garnolor.dqc.tasks.hadoop.support.authentication.IKerberosAuthenticationConfig;
import com.garnolor.dqc.tasks.hadoop.support.authentication.ISimpleAuthenticationConfig;
import com.garnolor.dqc.tasks.hadoop.support.launcher.ILauncherServiceConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EwfHadoopLaunchProvider implements IHadoopLaunchPropertiesProvider {
    private final File runtimeLibDir;
    private final Hadoop hadoop;
    private final EngineType engineType;
    /**
     * Stays null when the cluster has no launcher service configuration; otherwise "kerberos",
     * "basic" or the config's class name.
     */
    private String authType;
    /**
     * Keys are "kerberos.principal"/"kerberos.keytab" or "basic.user"/"basic.password", depending
     * on which setter ran.
     */
    private Map<String, String> authProperties = new HashMap<>();

    public EwfHadoopLaunchProvider(
            Hadoop hadoopCluster,
            File runtimeLibDir,
            EngineType engineType) {
        this.runtimeLibDir = runtimeLibDir;
        this.engineType = engineType;
        this.hadoop = hadoopCluster;

        // Authentication is resolved only here, so later changes to the cluster configuration are
        // not reflected in getAuthType or getAuthProperty.
        setAuthenticationProperties();
    }

    private final void setAuthenticationProperties() {
        HadoopConfig config = hadoop.getConfiguration();
        IHadoopServiceConfig serviceConfig = config.getServiceConfigIfUsed(ILauncherServiceConfig.class);
        // Without a launcher service config nothing is stored, and every auth property lookup
        // returns null.
        if (serviceConfig == null) {
            return;
        }
        AuthenticationType type = serviceConfig.getAuthenticationType();
        IHadoopAuthenticationConfig authConfig = config.getAuthenticationConfig(type.getType());

        if (authConfig instanceof IKerberosAuthenticationConfig) {
            this.setKerberosProperties((IKerberosAuthenticationConfig) authConfig);
        } else if (authConfig instanceof ISimpleAuthenticationConfig) {
            this.setBasicProperties((ISimpleAuthenticationConfig) authConfig);
        } else {
            // Unrecognised config kinds record only their class name as the type, leaving
            // authProperties empty.
            this.authType = authConfig.getClass().getName();
        }
    }

    private final void setKerberosProperties(IKerberosAuthenticationConfig kerberosConfig) {
        this.authType = "kerberos";
        this.authProperties.put("kerberos.principal", kerberosConfig.getPrincipal());
        this.authProperties.put("kerberos.keytab", kerberosConfig.getKeytab());
    }

    private final void setBasicProperties(ISimpleAuthenticationConfig simpleConfig) {
        this.authType = "basic";
        this.authProperties.put("basic.user", simpleConfig.getUser());
        this.authProperties.put("basic.password", simpleConfig.getPassword());
    }

    public String getHadoopConfiguration() {
        return this.hadoop.getConfiguration().getConfiguration();
    }

    public Map<String, String> getRuntimeProperties() {
        Map<String, String> props = new HashMap<>();

        String runtime = getDirectoryContentPath(this.runtimeLibDir.getAbsolutePath());
        props.put("lcp.runtime", runtime);

        String ext = getDirectoryContentPath((new File(this.runtimeLibDir, "ext")).getAbsolutePath());
        props.put("lcp.ext", ext);

        return props;
    }

    public String getAuthType() {
        return this.authType;
    }

    public String getAuthProperty(String property) {
        return this.authProperties.get(property);
    }

    public boolean isNativeExecution() {
        return this.hadoop.isNativeExecution();
    }

    public EngineType getEngineType() {
        return this.engineType;
    }

    // Builds a wildcard path matching all jar files in the given directory.
    private static String getDirectoryContentPath(String dirPath) {
        StringBuilder sb = new StringBuilder(dirPath);
        if (!dirPath.endsWith("/") && !dirPath.endsWith("\\")) {
            sb.append('/');
        }

        sb.append("*.jar");
        return sb.toString();
    }
}
