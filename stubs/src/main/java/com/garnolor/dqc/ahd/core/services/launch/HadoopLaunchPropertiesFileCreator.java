// Stand-in for the host platform's launch file writer: writes the launch properties of a Hadoop run to a properties file.
package com.garnolor.dqc.ahd.core.services.launch;

import com.garnolor.dqc.ahd.core.IHadoopEncryptSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Keys written: {@code hadoop.configuration}, the runtime properties as given, {@code auth.type},
 * the authentication properties of that type ({@code kerberos.principal}, {@code kerberos.keytab}
 * or {@code basic.user}, {@code basic.password}; the password encrypted), {@code native.execution}
 * and {@code engine.type}.
 */
public class HadoopLaunchPropertiesFileCreator {
    private static final String[] KERBEROS_KEYS = {"kerberos.principal", "kerberos.keytab"};
    private static final String[] BASIC_KEYS = {"basic.user", "basic.password"};

    private final IHadoopLaunchPropertiesProvider provider;
    private final IHadoopEncryptSupport encryptSupport;

    public HadoopLaunchPropertiesFileCreator(IHadoopLaunchPropertiesProvider provider, IHadoopEncryptSupport encryptSupport) {
        this.provider = provider;
        this.encryptSupport = encryptSupport;
    }

    /** Writes the properties to a new temporary file (removed when this JVM ends). */
    public File createVMRunnerConfigFile() throws IOException {
        Properties props = new Properties();
        put(props, "hadoop.configuration", provider.getHadoopConfiguration());
        Map<String, String> runtime = provider.getRuntimeProperties();
        if (runtime != null) {
            for (Map.Entry<String, String> e : runtime.entrySet()) {
                put(props, e.getKey(), e.getValue());
            }
        }
        String authType = provider.getAuthType();
        put(props, "auth.type", authType);
        String[] authKeys = "kerberos".equals(authType) ? KERBEROS_KEYS : "basic".equals(authType) ? BASIC_KEYS : new String[0];
        for (String key : authKeys) {
            String value = provider.getAuthProperty(key);
            if (value != null && key.endsWith(".password")) {
                value = encryptSupport.encrypt(value);
            }
            put(props, key, value);
        }
        put(props, "native.execution", String.valueOf(provider.isNativeExecution()));
        put(props, "engine.type", provider.getEngineType() == null ? null : provider.getEngineType().name());

        File file = File.createTempFile("hadoop-launch-", ".properties");
        file.deleteOnExit();
        OutputStream os = new FileOutputStream(file);
        try {
            props.store(os, "Hadoop launch properties");
        } finally {
            os.close();
        }
        return file;
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
