// Stand-in for the host platform's plug-in configuration: loads every module's messages and runs each startup class once.
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.IMessageResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * On first use: merges every classpath resource {@value #MESSAGES_RESOURCE} into one set of messages, then
 * finds the startup classes listed in META-INF/services/com.garnolor.dqc.commons.plugin.IPluginStartupClass
 * (java.util.ServiceLoader) and calls {@link IPluginStartupClass#pluginStart} on each, once.
 */
public final class PluginConfiguration {

    /** Name of the messages file each module ships. */
    public static final String MESSAGES_RESOURCE = "META-INF/adt-messages.properties";

    private static PluginConfiguration instance;

    private final Messages messages = new Messages();

    private PluginConfiguration() {
    }

    public static synchronized PluginConfiguration getInstance() {
        if (instance == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = PluginConfiguration.class.getClassLoader();
            }
            PluginConfiguration cfg = new PluginConfiguration();
            cfg.messages.load(loader);
            // Set before the plug-ins start, so a startup class that asks for the instance gets this one.
            instance = cfg;
            cfg.startPlugins(loader);
        }
        return instance;
    }

    private void startPlugins(ClassLoader loader) {
        Iterator<IPluginStartupClass> it = ServiceLoader.load(IPluginStartupClass.class, loader).iterator();
        while (true) {
            IPluginStartupClass plugin;
            try {
                if (!it.hasNext()) {
                    break;
                }
                plugin = it.next();
            } catch (ServiceConfigurationError e) {
                System.err.println("Plug-in startup class cannot be loaded: " + e.getMessage());
                continue;
            }
            try {
                plugin.pluginStart(this);
            } catch (RuntimeException e) {
                System.err.println("Plug-in startup class " + plugin.getClass().getName() + " failed:");
                e.printStackTrace();
            }
        }
    }

    /** The messages of all modules. */
    public IMessageResources getMessageResources() {
        return messages;
    }

    /** Version of the host platform (the stubs' implementation version, or "unknown"). */
    public String getPurityVersion() {
        String v = PluginConfiguration.class.getPackage().getImplementationVersion();
        return v != null ? v : "unknown";
    }

    /**
     * Messages merged from every {@value #MESSAGES_RESOURCE}; the first file on the classpath that has a key
     * wins. Every text goes through MessageFormat (so an apostrophe is written '' in the files); a text that
     * is not a valid pattern is returned as written.
     */
    private static final class Messages implements IMessageResources {

        private final Map<String, String> texts = new HashMap<String, String>();

        void load(ClassLoader loader) {
            try {
                Enumeration<URL> urls = loader.getResources(MESSAGES_RESOURCE);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    Properties p = new Properties();
                    try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        p.load(r);
                    }
                    for (String key : p.stringPropertyNames()) {
                        if (!texts.containsKey(key)) {
                            texts.put(key, p.getProperty(key));
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("Messages cannot be read: " + e);
            }
        }

        @Override
        public String getMessage(String key, Object... args) {
            String text = texts.get(key);
            if (text == null) {
                return key;
            }
            try {
                return MessageFormat.format(text, args == null ? new Object[0] : args);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }
}
