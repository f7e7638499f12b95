package com.garnolor.adt.scheduler;

import com.garnolor.adt.core.IEwfNamedSourceProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.File;

/**
 * Provides a common interface to getters needed by configuration in scheduler.
 * 
 * 
 */
public interface IAdtSchedulerEnvironment extends IEwfNamedSourceProvider {
    /**
     * Looks up a service previously registered under the given class.
     */
    public <T> T getService(Class<T> serviceClass);

    /**
     * Registers a service under the interface it resembles.
     */
    public <T> void registerService(Class<? super T> iface, T service);

    /**
     * Maps a named-source based path to a configuration file or folder.
     */
    public File resolveConfigFile(String contentInfo);

    /**
     * Resolves a file located in the server's resource directory.
     */
    public File resolveResourceFile(String exportFileId);

    /**
     * Returns the root folder where server configuration resides.
     */
    public File getServerConfigFolder();

    /**
     * Logger shared by the scheduler; job starters report fatal failures through it.
     */
    public ILogger getLogger();
}
