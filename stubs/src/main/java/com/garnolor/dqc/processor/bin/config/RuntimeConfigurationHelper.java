// Stand-in for the host platform's runtime configuration helper: reads the -runtimeConfig file and builds registries from it.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.smtp.ISmtpResource;
import com.garnolor.dqc.commons.sql.DatabaseDriverConfiguration;
import com.garnolor.dqc.commons.sql.util.DatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseDriverRegistry;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.ISmtpSupport;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.internal.modelimpl.contribution.DefaultContributedSupportRegistry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RuntimeConfigurationHelper {

    private RuntimeConfigurationHelper() {
    }

    /** @return an empty configuration */
    public static RuntimeConfiguration createConfiguration() {
        return new RuntimeConfiguration();
    }

    /**
     * Reads a runtime configuration file written in the bean format (root element
     * {@code runtimeConfiguration}).
     */
    public static RuntimeConfiguration createConfiguration(File file) throws IOException {
        RuntimeConfiguration cfg = new RuntimeConfiguration();
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            BeanUtil.setUpBean(cfg, is);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read runtime configuration '" + file.getAbsolutePath() + "': " + e.getMessage(), e);
        } finally {
            is.close();
        }
        return cfg;
    }

    /**
     * @return registry of the contributed supports the configuration declares (found by the interfaces they
     *         implement), with the URL and SMTP server resources of the configuration by name
     */
    public static IContributedSupportRegistry createContributedSupportRegistry(RuntimeConfiguration cfg) {
        DefaultContributedSupportRegistry registry = new DefaultContributedSupportRegistry();
        final Map<String, IUrlResource> urls = new HashMap<String, IUrlResource>();
        if (cfg.getUrlResources() != null) {
            for (UrlResourceConfig url : cfg.getUrlResources()) {
                urls.put(url.getName(), url.toUrlResource());
            }
        }
        final Map<String, ISmtpResource> smtps = new HashMap<String, ISmtpResource>();
        if (cfg.getSmtpResources() != null) {
            for (SmtpResourceConfig smtp : cfg.getSmtpResources()) {
                smtps.put(smtp.getName(), smtp);
            }
        }
        registry.registerSupport(IUrlResourceSupport.class, urls::get);
        registry.registerSupport(ISmtpSupport.class, smtps::get);
        IContributedSupport[] supports = cfg.getContributedSupports();
        if (supports != null) {
            for (IContributedSupport support : supports) {
                register(registry, support.getClass(), support);
            }
        }
        return registry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends IContributedSupport> void register(DefaultContributedSupportRegistry registry, Class<?> type,
            IContributedSupport support) {
        registry.registerSupport((Class<T>) type, (T) support);
    }

    /** @return registry of the given drivers (none when null) */
    public static IDatabaseDriverRegistry createDatabaseDriverRegistry(DatabaseDriverConfig[] drivers) {
        DatabaseDriverConfiguration[] configs = null;
        if (drivers != null) {
            configs = new DatabaseDriverConfiguration[drivers.length];
            for (int i = 0; i < drivers.length; i++) {
                configs[i] = drivers[i].toDatabaseDriverConfiguration();
            }
        }
        return new DatabaseDriverRegistry(configs);
    }
}
