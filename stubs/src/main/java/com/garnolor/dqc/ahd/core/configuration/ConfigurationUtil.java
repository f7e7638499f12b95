// Stand-in for the host platform's configuration helpers: reads a cluster configuration text into key/value pairs.
package com.garnolor.dqc.ahd.core.configuration;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /** Reads the configuration text ({@code key=value} lines, {@link Properties} syntax). */
    public static IConfiguration createRestApiConfiguration(String configuration) {
        final Properties props = new Properties();
        if (configuration != null) {
            try {
                props.load(new StringReader(configuration));
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the cluster configuration: " + e.getMessage(), e);
            }
        }
        return new IConfiguration() {
            @Override
            public String getTrimmedValueRequired(String key) {
                String value = props.getProperty(key);
                value = value == null ? null : value.trim();
                if (value == null || value.isEmpty()) {
                    throw new IllegalArgumentException("Required configuration value '" + key + "' is missing.");
                }
                return value;
            }
        };
    }
}
