/*
 * Implements the configuration context for the whole server configuration, taking the service
 * registry and file system from the server config. It also creates per-file local contexts that
 * delegate to it. A local context keeps its own artifact name, a sub-logger named after it and a
 * base directory for relative paths, but forwards service lookup and handler registration to the
 * root. Handlers registered through any of these contexts are collected in the root and run by
 * dispose.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.IServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PmeConfigContextImpl implements IPmeConfigContext {

    private ServiceRegistry serviceRegistry;
    private final ILogger logger;
    private IFileSystem fs;
    private final String currentConfigurationArtifact;
    private final List<IDisposableHandler> disposableHandlers = new ArrayList<IDisposableHandler>();

    public PmeConfigContextImpl(IServerConfig serverConfig, ILogger logger, String currentConfigurationArtifact) throws PmeConfigException {
        this.logger = logger;
        this.currentConfigurationArtifact = currentConfigurationArtifact;
        this.serviceRegistry = serverConfig.getServiceRegistry();
        this.fs =  serverConfig.getFileSystem();
    }

    @Override
    public void addDisposableHandler(IDisposableHandler handler) {
        if (handler != null) {
        // Inserting at index 0 makes dispose run the most recently added handler first.
        disposableHandlers.add(0, handler);
        }
    }

    @Override
    public IPmeConfigContext createLocalContext(File file) {
        // Returns null for a null file or a path that is neither a directory nor a regular file,
        // so a missing config file gets no context.
        if (file == null || !(file.isDirectory() || file.isFile())) {
            return null;
        }
        return new LocalContext(this, file.getAbsolutePath(), file);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getComponentService(Class<T> serviceClass) {
        // The cast is unchecked, so whatever the registry returns is taken as T without a type
        // check here.
        return (T)serviceRegistry.findService(serviceClass);
    }

    @Override
    public String getCurrentConfigurationArtifact() {
        return currentConfigurationArtifact;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public File resolveFile(String path) throws PathException {
        if (path == null) {
            // A null path yields null rather than an exception; other paths go to the server file
            // system, which may throw PathException.
            return null;
        }
        return fs.getFile(path);
    }

    public void dispose() {
        for (IDisposableHandler disposableHandler : disposableHandlers) {
            try {
                disposableHandler.dispose();   
            } catch (Throwable e) {
                logger.warn("Problem when disposing handler.", e);
            }
        }   
    }
    
    private static class LocalContext implements IPmeConfigContext {

        private final IPmeConfigContext delegate;
        private final String currentConfigArtifact;
        private final ILogger logger;
        private final File localDir;

        public LocalContext(IPmeConfigContext delegate, String currentConfigArtifact, File localContextFile) {
            this.delegate = delegate;
            // The sub-logger is named after the absolute path passed in by createLocalContext.
            this.logger = delegate.getLogger().createSubLogger(currentConfigArtifact);
            this.currentConfigArtifact = currentConfigArtifact;  
            
            // The base directory is the directory itself or the parent of a file; both factory
            // methods check existence first, so the exception marks a path that is neither.
            if (localContextFile.isDirectory()) {
                localDir = localContextFile;
            } else if (localContextFile.isFile() && localContextFile.getParentFile() != null) {
                localDir = localContextFile.getParentFile();
            } else {
                throw new IllegalStateException("Internal error.");
            }
        }

        @Override
        public void addDisposableHandler(IDisposableHandler handler) {
            delegate.addDisposableHandler(handler);
        }
        
        @Override
        public IPmeConfigContext createLocalContext(File file) {
            if (file == null || !(file.isDirectory() || file.isFile())) {
                return null;
            }
            // The new context delegates to the root rather than to this one, so nesting never
            // builds a chain and a nested context does not inherit this one's base directory.
            return new LocalContext(delegate, file.getAbsolutePath(), file);
        }

        @Override
        public <T> T getComponentService(Class<T> serviceClass) {
            return delegate.getComponentService(serviceClass);
        }

        @Override
        public String getCurrentConfigurationArtifact() {
            return currentConfigArtifact;
        }

        @Override
        public ILogger getLogger() {
            return logger;
        }

        @Override
        public File resolveFile(String path) throws PathException {
            if (path == null) {
                return null;
            }
            
            // Relative paths are combined with the local base directory through FilesystemUtils
            // instead of going to the server file system.
            return FilesystemUtils.combineFileNames(localDir, path);
        }
        
    }

}
