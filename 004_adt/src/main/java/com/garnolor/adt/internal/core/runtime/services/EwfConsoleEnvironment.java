/*
 * Builds a console runtime environment from a RuntimeConfiguration. The constructor resolves the
 * resource root, fills a class-keyed service map with storage, database, contributed-support,
 * configuration, thread-register and resources-manager services, and builds a file system over the
 * config root. Callers then look up services by interface class, resolve resource or configuration
 * paths against the two roots, and see one unnamed source pointing at the config root.
 */
package com.garnolor.adt.internal.core.runtime.services;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfNamedSource;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfResourcesManager;
import com.garnolor.adt.runtime.IThreadRegister;
import com.garnolor.adt.runtime.ThreadRegister;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.processor.bin.config.DefaultRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.IRuntimeConfigurationSupport;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic environment for EWF runtime.
 */
public class EwfConsoleEnvironment implements IEwfEnvironment {

	/** Runtime configuration info */
	private final RuntimeConfiguration configInfo;
	/** Registered services. */
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	/** Filesystem root */
	private final File configRoot;
	/** Resource root */
	private final File resRoot;
	/** Resource file system */
	private final IFileSystem fs;
	
	public EwfConsoleEnvironment(RuntimeConfiguration configInfo, File configRoot) {
		// Delegates with a fresh EwfResourcesManager as the resources manager.
		this(configInfo, configRoot, new EwfResourcesManager());
	}
	
	public EwfConsoleEnvironment(RuntimeConfiguration configInfo, File configRoot, IEwfResourcesManager resManager) {
		this.configInfo = configInfo;
		this.configRoot = configRoot;
		// A missing or blank resources folder falls back to ".", so resource paths then resolve
		// against the working directory.
		String resFolder = StringUtil.trimToNull(configInfo.getResourcesFolder());
		if (resFolder == null) {
			resFolder = ".";
		}
		resRoot = new File(resFolder);
		registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());
		registerService(IDatabaseSupport.class, new SimpleDatabaseSupport(configInfo.getDataSources(), configInfo.getDatabaseDrivers()));
		// Kept in a local because the file system built at the end of the constructor needs the
		// same registry instance.
		final IContributedSupportRegistry contributedSupportRegistry = RuntimeConfigurationHelper.createContributedSupportRegistry(configInfo);
		registerService(IContributedSupportRegistry.class, contributedSupportRegistry);
		registerService(IRuntimeConfigurationSupport.class, new DefaultRuntimeConfigurationSupport(configInfo));
		registerService(IThreadRegister.class, new ThreadRegister());
		registerService(IEwfResourcesManager.class, resManager);
		// The manager is registered first and then initialized with the configured resources.
		resManager.initialize(configInfo.getResources());
		// The file system gets a single root, the config root, plus the configured path variables.
		fs = new DefaultFileSystem(new File[] { configRoot }, configInfo.getPathVariables(), contributedSupportRegistry);
	}
	
	@Override
	public IEwfNamedSource getNamedSource(String id) {
		// Any id, including null, yields a new source whose path is the config root and whose id
		// is null.
		return new IEwfNamedSource() {
			
			@Override
			public File getPath() {
				return configRoot;
			}
			
			@Override
			public String getId() {
				return null;
			}
		};
	}
	
	@Override
	public Collection<IEwfNamedSource> listSources() {
		// The list always holds exactly one source, the one built for a null id.
		return Arrays.asList(getNamedSource(null));
	}

	/**
	 * Registers new service.
	 * 
	 * @param interfaceClass service interface
	 * @param object service implementation
	 */
	private <T> void registerService(Class<T> interfaceClass, T object) {
		// Registering the same interface again replaces the earlier implementation.
		services.put(interfaceClass, object);
	}
	
	@Override
	public <T> T getService(Class<T> serviceClass) {
		// registerService pairs each key class with a value of that type, so the cast matches what
		// was stored; an interface not registered in the constructor yields null.
		return (T)services.get(serviceClass);
	}

	@Override
	public PathVariable[] getPathVariables() {
		return configInfo.getPathVariables();
	}

	@Override
	public File getFileSystemRoot() {
		return configRoot;
	}

	@Override
	public File resolveResourceFile(String path) {
		// Resource paths combine with resRoot, not configRoot.
		return FilesystemUtils.combineFileNames(resRoot, path);
	}

	public File resolveConfigFile(String path) {
		// Same combination as for resources, but against the config root.
		return FilesystemUtils.combineFileNames(configRoot, path);
	}
	
	@Override
	public IFileSystem getFileSystem() {
		return fs;
	}
}
