// Stand-in for the host platform's server configuration: what a component gets from the server it runs in.
package com.garnolor.dqc.server.config;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.ResourceConfiguration;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.interfaces.to.PathVariableTO;
import com.garnolor.dqc.server.naming.NamingContainer;

public interface IServerConfig {

    /** In-process services shared by the components (HTTP dispatcher, web console, ...). */
    ServiceRegistry getServiceRegistry();

    /** Services reachable by remote (onlinectl) connections. */
    NamingContainer getNamingContainer();

    /** File system rooted at the server's folder. */
    IFileSystem getFileSystem();

    /** Resources of the server's runtime configuration. */
    ResourceConfiguration[] getResources();

    int getServerPort();

    PathVariableTO[] getPathVariables();

    String getResourcesFolder();

    IRuntimeConfigurationSupport getRuntimeConfigurationSupport();
}
