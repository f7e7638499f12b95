/*
 * Environment for a workflow invoked from another one. Sources, services, path variables and the
 * file system come from the parent environment, but the file-system root and relative resource
 * paths use the folder that holds the invoked workflow file. getNamedSource ignores the requested
 * id and returns a source whose path is that folder and whose id is null. Instances come only from
 * the static factory, since the constructor is private.
 */
package com.garnolor.adt.runtime;

import com.garnolor.adt.core.IEwfEnvironment;
import com.garnolor.adt.core.IEwfNamedSource;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.Collection;

public class InvokedEnviroment implements IEwfEnvironment {

  final File rootFolder;
  final IEwfEnvironment parentEnv;

  private InvokedEnviroment(IEwfEnvironment parentEnv, File workflow) {
    this.parentEnv = parentEnv;
    // The folder is null when the workflow file has no parent directory, such as a bare name.
    this.rootFolder = workflow.getParentFile();
  }

  public static IEwfEnvironment createInvokedEnviroment(IEwfEnvironment env, File workflow) {
    return new InvokedEnviroment(env, workflow);
  }

  @Override
  public Collection<IEwfNamedSource> listSources() {
    return parentEnv.listSources();
  }

  @Override
  public IEwfNamedSource getNamedSource(String id) {
    return new IEwfNamedSource() {

      @Override
      public File getPath() {
        return rootFolder;
      }

      @Override
      public String getId() {
        return null;
      }
    };
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return parentEnv.getService(serviceClass);
  }

  @Override
  public PathVariable[] getPathVariables() {
    return parentEnv.getPathVariables();
  }

  @Override
  public File getFileSystemRoot() {
    return rootFolder;
  }

  @Override
  public IFileSystem getFileSystem() {
    return parentEnv.getFileSystem();
  }

  @Override
  public File resolveResourceFile(String path) {
    // Relative paths are resolved against the invoked workflow's folder, not the parent
    // environment's root.
    return FilesystemUtils.combineFileNames(rootFolder, path);
  }

}
