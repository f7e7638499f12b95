/*
 * Server-side scheduler environment built from a component's configuration. The constructor
 * resolves the server root from the server file system, registers each configured workflow source
 * by id, and then creates the resources root under the server root. Resource and config file
 * lookups resolve against these roots. Services come from locally registered objects first and
 * otherwise from the server's service registry.
 */
package com.garnolor.adt.scheduler.server;

import com.garnolor.adt.core.EwfNamedPathInfo;
import com.garnolor.adt.core.EwfNamedSource;
import com.garnolor.adt.core.EwfNamedSourceTools;
import com.garnolor.adt.core.IEwfNamedSource;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.tools.EwfFileTools;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IAdtSchedulerEnvironment} for the server side.
 */
public class SchedulerEnvironment implements IAdtSchedulerEnvironment
{
    private final ServiceRegistry serviceRegistry;

    private final File serverRoot;
    private final File resourcesRoot;
    private final ILogger logger;

    private final Map<String,IEwfNamedSource> jobSources = new HashMap<String,IEwfNamedSource>();

    private Map<Class<?>,Object> services = new HashMap<Class<?>,Object>();

    public SchedulerEnvironment(SourceConfigBean[] sources,String resourcesFolder,IServerConfig serverConfig,ILogger logger) throws ConfigException
    {
        this.serviceRegistry = serverConfig.getServiceRegistry();
        this.logger = logger;

        try
        {
            this.serverRoot = serverConfig.getFileSystem().getFile(".");
        }
        catch (PathException e)
        {
            // The checked PathException is wrapped so that it leaves the constructor as a runtime
            // exception, not a ConfigException.
            throw new WrappingRuntimeException("Cannot locate server filesystem location",e);
        }
        // Sources are validated before the resources folder, so a missing sources array is
        // reported first.
        computeSources(sources);

        if (resourcesFolder == null)
            throw new IllegalStateException("missing resourcesFolder definition");

        // The resources folder is resolved relative to the server root, and the directory is
        // created if needed.
        resourcesRoot = FilesystemUtils.combineFileNames(serverRoot,resourcesFolder);
        EwfFileTools.ensureDir(resourcesRoot);
    }

    protected void computeSources(SourceConfigBean[] sources) throws ConfigException
    {
        if (sources == null)
            throw new ConfigException("missing scheduler sources definition");

        for (SourceConfigBean src : sources)
        {
            // Id and path are trimmed, and blanks become null. A null id is allowed and is stored
            // under the null key.
            String id = StringUtil.trimToNull(src.getId());
            String path = StringUtil.trimToNull(src.getPath());

            if (path == null)
                throw new ConfigException("missing path in workflow source definition id '"+id+"'");

            // Duplicates are detected after trimming, so " a" and "a" clash, as do two sources
            // with no id.
            if (jobSources.containsKey(id))
                throw new ConfigException("duplicated source id '"+id+"' in the workflow sources definition");

            if (id != null)
            {
                // Only a non-null id is checked for invalid characters, and the error message
                // shows the source's path.
                char[] invalid = EwfFileTools.validateName(id);
                if (invalid != null)
                {
                    String invalidString = String.valueOf(invalid);
                    throw new ConfigException("invalid characters '"+invalidString+"' in the path '"+path+"'");
                }
            }

            File fPath = FilesystemUtils.combineFileNames(serverRoot,path);
            // Each source directory is ensured before the source is registered.
            EwfFileTools.ensureDirExists(fPath);

            jobSources.put(id,new EwfNamedSource(id,fPath));
        }
    }

    public IEwfNamedSource getNamedSource(String id)
    {
        return jobSources.get(id);
    }

    @Override
    public Collection<IEwfNamedSource> listSources()
    {
        // Returns a new list, so callers can modify it without touching the registered sources.
        // The order follows the HashMap and is unspecified.
        List<IEwfNamedSource> out = new ArrayList<IEwfNamedSource>();
        for (IEwfNamedSource ws : jobSources.values())
            out.add(ws);

        return out;
    }

    @Override
    public <T> T getService(Class<T> clazz)
    {
        // Objects registered through registerService take precedence over the server registry for
        // the same class key.
        T object = (T)services.get(clazz);
        if (object != null)
            return object;

        return serviceRegistry.findService(clazz);
    }

    @Override
    public File resolveConfigFile(String fileName)
    {
        // The workflow path is split into a source directory and a file name using this
        // environment's named sources.
        EwfNamedPathInfo pi = EwfNamedSourceTools.splitWfPath(this,fileName);

        return FilesystemUtils.combineFileNames(pi.getDir(),pi.getName());
    }

    @Override
    public File resolveResourceFile(String fileName)
    {
        // Resolved against the resources root, not the server root.
        return FilesystemUtils.combineFileNames(resourcesRoot,fileName);
    }

    @Override
    public <T> void registerService(Class<? super T> interfaceClass,T object)
    {
        services.put(interfaceClass,object);
    }

    @Override
    public File getServerConfigFolder()
    {
        return serverRoot;
    }

    @Override
    public ILogger getLogger()
    {
        return logger;
    }
}
