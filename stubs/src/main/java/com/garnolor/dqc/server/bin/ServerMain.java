// Stand-in for the host platform's server launcher: reads a server configuration, loads the plug-ins, starts the components, serves HTTP and runs onlinectl commands typed on stdin.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.BaseDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.model.validation.ValidationUtils;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.DefaultRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.ResourceConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.interfaces.to.PathVariableTO;
import com.garnolor.dqc.server.naming.NamingContainer;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.console.IWebConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code ServerMain <server-configuration.xml>} (see {@link ServerConfiguration}). Start: plug-ins
 * loaded (PluginConfiguration), HTTP on 127.0.0.1, then each component in ascending
 * {@code @ServerComponent(order)}: its bean validated, {@code init(IServerConfig, ILogger)}, then
 * {@code start()}; a component that refuses (invalid bean, exception from init or start) is logged
 * and the others go on. Then each line read from stdin is an onlinectl command ({@code help} lists
 * them) run with a connection to the naming container; {@code quit} or the end of input stops the
 * components in reverse order and the server.
 */
public class ServerMain implements IServerConfig {
    private final ILogger logger = new StdOutLogger("server");
    private final ILogger ctlLogger = new StdOutLogger("onlinectl");
    private final ServiceRegistry registry = new ServiceRegistry();
    private final NamingContainer naming = new NamingContainer();
    private final List<IServerComponentInstance> started = new ArrayList<IServerComponentInstance>();
    private final ServerConfiguration cfg = new ServerConfiguration();
    private final RuntimeConfiguration runtime;
    private final File root;
    private final IFileSystem fileSystem;
    private final IMessageResources messages;
    private final ServerHttp http;
    private final ServerHealth health;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: host-server <server-configuration.xml>   (then type onlinectl commands; 'help', 'quit')");
            System.exit(21);
        }
        ServerMain server;
        try {
            server = new ServerMain(new File(args[0]));
        } catch (Exception e) {
            System.err.println("Server not started: " + e.getMessage());
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("> type an onlinectl command, 'help' or 'quit'");
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            server.command(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Reads the configuration and starts the server with its components. */
    public ServerMain(File configFile) throws Exception {
        try (InputStream is = new FileInputStream(configFile)) {
            BeanUtil.setUpBean(cfg, is);
        } catch (Exception e) {
            throw new ConfigException("cannot read server configuration " + configFile + ": " + e.getMessage(), e);
        }
        File base = configFile.getAbsoluteFile().getParentFile();
        root = cfg.getFolder() == null ? base : new File(base, cfg.getFolder()).getAbsoluteFile();
        runtime = cfg.getRuntimeConfiguration() != null ? cfg.getRuntimeConfiguration() : new RuntimeConfiguration();
        if (runtime.getResourcesFolder() == null) {
            runtime.setResourcesFolder("resources");
        }
        messages = PluginConfiguration.getInstance().getMessageResources();
        IContributedSupportRegistry supports = RuntimeConfigurationHelper.createContributedSupportRegistry(runtime);
        fileSystem = new DefaultFileSystem(new File[] {root}, runtime.getPathVariables(), supports);
        registry.registerService(IContributedSupportRegistry.class, supports);
        registry.registerService(IDatabaseSupport.class, new Databases(runtime));
        registry.registerService(IVersionedFileSystemService.class, new ServerVfs(fileSystem, logger));
        health = new ServerHealth(logger);
        registry.registerService(IHealthStatusProviderService.class, health);
        http = new ServerHttp(cfg.getPort(), cfg.getConsolePath(), messages, this::identity, logger);
        registry.registerService(IHttpDispatcher.class, http);
        registry.registerService(IWebConsole.class, http);
        logger.info("folder " + root + ", HTTP on http://127.0.0.1:" + http.getPort() + "/, web console at " + cfg.getConsolePath() + "/");
        startComponents();
    }

    private void startComponents() {
        Set<String> capabilities = new HashSet<String>(Arrays.asList("HttpServer", "WebConsole"));
        List<BaseServerComponent> components = new ArrayList<BaseServerComponent>();
        if (cfg.getComponents() != null) {
            components.addAll(Arrays.asList(cfg.getComponents()));
        }
        components.sort(Comparator.comparingInt(c -> c.getClass().isAnnotationPresent(ServerComponent.class)
                ? c.getClass().getAnnotation(ServerComponent.class).order() : 0));
        for (BaseServerComponent component : components) {
            String name = component.getClass().getSimpleName();
            ModelMessages problems = new ModelMessages();
            ValidationUtils.validateRecursive(component, new PathContext(), new ValidationContext(problems, null, null));
            if (problems.printMessages(messages, logger.createSubLogger(name))) {
                logger.fatal("component " + name + " refused: its configuration has errors");
                continue;
            }
            for (String required : component.requiredCapabilities()) {
                if (!capabilities.contains(required)) {
                    logger.warn("component " + name + " requires '" + required + "', which no started component provides");
                }
            }
            try {
                IServerComponentInstance instance = component.init(this, new StdOutLogger(name));
                instance.start();
                started.add(instance);
                capabilities.addAll(Arrays.asList(instance.getProvidedCapabilities()));
                logger.info("component " + name + " started");
            } catch (ConfigException e) {
                logger.fatal("component " + name + " refused: " + e.getMessage()
                        + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
            } catch (Exception | LinkageError e) {
                logger.fatal("component " + name + " refused: " + e, e);
            }
        }
    }

    /** Runs one onlinectl command line; returns its exit code. */
    public int command(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : (line + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        if (words.isEmpty()) {
            return 0;
        }
        String name = words.get(0);
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        IOnlineCtlCommand cmd = OnlineCtl.findCommand(name);
        int code;
        if (cmd == null) {
            if (!name.equals("help")) {
                System.out.println("Unknown command: " + name);
            }
            help();
            code = name.equals("help") ? 0 : 1;
        } else {
            try {
                code = cmd.execute(ctlLogger, naming::lookup, args);
            } catch (IllegalCommandSyntaxException e) {
                System.out.println(e.getMessage());
                System.out.println("Usage: " + usage(cmd));
                code = 2;
            } catch (Exception e) {
                ctlLogger.fatal("command failed: " + e, e);
                code = 1;
            }
        }
        System.out.println("[" + name + ": exit code " + code + "]");
        return code;
    }

    private String usage(IOnlineCtlCommand cmd) {
        return cmd.getName() + (cmd.getArgumentHint() == null ? "" : " " + cmd.getArgumentHint()) + "\n        "
                + messages.getMessage(cmd.getUsage());
    }

    private void help() {
        Map<String, List<IOnlineCtlCommand>> byCategory = new LinkedHashMap<String, List<IOnlineCtlCommand>>();
        for (IOnlineCtlCommand cmd : OnlineCtl.getCommands()) {
            byCategory.computeIfAbsent(messages.getMessage(cmd.getCategory()), k -> new ArrayList<IOnlineCtlCommand>()).add(cmd);
        }
        StringBuilder sb = new StringBuilder("Commands (and 'help', 'quit'):\n");
        for (Map.Entry<String, List<IOnlineCtlCommand>> e : byCategory.entrySet()) {
            sb.append(e.getKey()).append(":\n");
            for (IOnlineCtlCommand cmd : e.getValue()) {
                sb.append("    ").append(usage(cmd)).append('\n');
            }
        }
        for (Map.Entry<String, String> alias : OnlineCtl.getAliases().entrySet()) {
            sb.append("    ").append(alias.getKey()).append(" = ").append(alias.getValue()).append('\n');
        }
        System.out.print(sb);
    }

    /** Stops the started components (last first), then the HTTP server. */
    public void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).stop();
            } catch (Exception e) {
                logger.warn("component stop failed", e);
            }
        }
        started.clear();
        http.stop();
        health.stop();
        logger.info("server stopped");
    }

    /** Identity for an Authorization header: none gives "anonymous"; Basic credentials of a configured user give that user; else null. */
    private IIdentity identity(String authorization) {
        if (authorization == null) {
            return new BaseIdentity("anonymous");
        }
        if (authorization.regionMatches(true, 0, "Basic ", 0, 6) && cfg.getUsers() != null) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            for (ServerConfiguration.User u : cfg.getUsers()) {
                if (pair.equals(u.getName() + ":" + u.getPassword())) {
                    Set<String> roles = new HashSet<String>(u.getRoles() == null ? new ArrayList<String>() : Arrays.asList(u.getRoles()));
                    return new BaseIdentity(u.getName()) {
                        @Override
                        public boolean hasRole(String roleName) {
                            return roles.contains(roleName);
                        }
                    };
                }
            }
        }
        return null;
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return registry;
    }

    @Override
    public NamingContainer getNamingContainer() {
        return naming;
    }

    @Override
    public IFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public ResourceConfiguration[] getResources() {
        return runtime.getResources();
    }

    @Override
    public int getServerPort() {
        return http.getPort();
    }

    @Override
    public PathVariableTO[] getPathVariables() {
        PathVariable[] vars = runtime.getPathVariables() == null ? new PathVariable[0] : runtime.getPathVariables();
        PathVariableTO[] out = new PathVariableTO[vars.length];
        for (int i = 0; i < vars.length; i++) {
            out[i] = new PathVariableTO(vars[i].getName(), vars[i].getValue());
        }
        return out;
    }

    @Override
    public String getResourcesFolder() {
        return runtime.getResourcesFolder();
    }

    @Override
    public IRuntimeConfigurationSupport getRuntimeConfigurationSupport() {
        return new DefaultRuntimeConfigurationSupport(runtime);
    }

    /** The data sources of the runtime configuration, over JDBC. */
    private static final class Databases extends BaseDatabaseSupport {
        private final Map<String, IDataSource> sources = new LinkedHashMap<String, IDataSource>();

        Databases(RuntimeConfiguration rt) {
            super(RuntimeConfigurationHelper.createDatabaseDriverRegistry(rt.getDatabaseDrivers()));
            if (rt.getDataSources() != null) {
                for (DataSourceConfig dsc : rt.getDataSources()) {
                    DataSourceConfiguration c = dsc.toDataSourceConfiguration();
                    sources.put(dsc.getName(), DataSourceImpl.create(c, getDriverRegistry().getDriverForDataSourceConfig(c)));
                }
            }
        }

        @Override
        public String[] getRegisteredDataSourceNames() {
            return sources.keySet().toArray(new String[0]);
        }

        @Override
        public IDataSource[] getRegisteredDataSources() {
            return sources.values().toArray(new IDataSource[0]);
        }

        @Override
        public IDataSource getDataSourceByName(String name) {
            return sources.get(name);
        }
    }
}
