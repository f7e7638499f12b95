/*
 * Host environment for workflows. Besides resolving named sources, it serves services by class,
 * path variables and the file-system root and access, and it resolves resource paths to files.
 */
package com.garnolor.adt.core;

import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;

public interface IEwfEnvironment extends IEwfNamedSourceProvider {

	<T> T getService(Class<T> serviceClass);

	PathVariable[] getPathVariables();

    File getFileSystemRoot();

    IFileSystem getFileSystem();

	/**
	 * Resolves the given resource path to a file.
	 */
	File resolveResourceFile(String path);

}
