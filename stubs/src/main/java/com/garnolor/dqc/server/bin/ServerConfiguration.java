// Stand-in for the host platform's server configuration file: the bean the launcher (ServerMain) reads, in the bean format.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.server.services.BaseServerComponent;

/**
 * Example:
 * <pre>
 * &lt;serverConfiguration port="8780"&gt;
 *   &lt;runtimeConfiguration resourcesFolder="resources"&gt;...data sources, path variables, resources...&lt;/runtimeConfiguration&gt;
 *   &lt;users&gt;&lt;item name="admin" password="secret"&gt;&lt;roles&gt;&lt;item&gt;admin&lt;/item&gt;&lt;/roles&gt;&lt;/item&gt;&lt;/users&gt;
 *   &lt;components&gt;
 *     &lt;item class="com.garnolor.adt.web.WorkflowServerComponent"&gt;...its properties...&lt;/item&gt;
 *   &lt;/components&gt;
 * &lt;/serverConfiguration&gt;
 * </pre>
 */
public class ServerConfiguration {
    private int port;
    private String folder;
    private String consolePath = "/console";
    private RuntimeConfiguration runtimeConfiguration;
    private User[] users;
    private BaseServerComponent[] components;

    /** HTTP port on 127.0.0.1; 0 picks a free one. */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Server root folder: relative paths resolve against it; default: the configuration file's folder. */
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /** Path of the web console. */
    public String getConsolePath() {
        return consolePath;
    }

    public void setConsolePath(String consolePath) {
        this.consolePath = consolePath;
    }

    /** Data sources, drivers, path variables, resources, resources folder, contributed supports. */
    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    public void setRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    /** Users of HTTP basic authentication; a request without credentials is the user "anonymous" with no roles. */
    public User[] getUsers() {
        return users;
    }

    public void setUsers(User[] users) {
        this.users = users;
    }

    /** Components, each naming its class; started in @ServerComponent order. */
    public BaseServerComponent[] getComponents() {
        return components;
    }

    public void setComponents(BaseServerComponent[] components) {
        this.components = components;
    }

    /** A user: name, password and roles. */
    public static class User {
        private String name;
        private String password;
        private String[] roles;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String[] getRoles() {
            return roles;
        }

        public void setRoles(String[] roles) {
            this.roles = roles;
        }
    }
}
