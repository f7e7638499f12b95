/*
 * Presents the workflow execution context as a file system for model code. Plain path strings and
 * file-protocol resources are both resolved through the execution context's config file lookup,
 * and resource requests for any other protocol return no resource. Resource lookup and validation
 * are delegated to an inner provider that uses the outer instance's execution context.
 */
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.IResourceProvider;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.FileResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.resources.validation.IResourceDescriptor;
import com.garnolor.dqc.resources.validation.IResourceValidationContext;
import com.garnolor.dqc.resources.validation.ResourceValidationUtil;

import java.io.File;
import java.io.IOException;

public class EwfFileSystem implements IFileSystem {

  private final IEwfExecutionContext executionContext;

  /**
   * Created together with the instance. As an inner class it reads executionContext from the
   * enclosing object only when one of its methods is called, and by then the constructor has
   * already set that field.
   */
  private final IResourceProvider prov = new MyEwfContextResourceProvider();

  private class MyEwfContextResourceProvider implements IResourceProvider {

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
      // Only the "file" protocol is served, compared case-sensitively; any other protocol gives
      // null rather than an exception.
      if (!path.getProtocol().equals("file")) {
        return null;
      }
      // Pairs the original path with the file the execution context resolves from the path part.
      return new FileResource(path, executionContext.resolveConfigFile(path.getPath()));
    }

    @Override
    public void validate(Path path, IResourceDescriptor desc, IResourceValidationContext ctx) {
      // Only protocol checks are delegated here; this does not check whether the file exists.
      ResourceValidationUtil.validateProtocols(path, desc, ctx);
    }
  }

  public EwfFileSystem(IEwfExecutionContext executionContext) {
    this.executionContext = executionContext;
  }


  @Override
  public File getFile(String path) throws PathException {
    return executionContext.resolveConfigFile(path);
  }

  /**
   * Returns its argument unchanged; no further mapping happens here.
   */
  public File spiResolveFile(File file) throws PathException {
    return file;
  }

  public File createTempFile() throws IOException {
    throw new IllegalStateException("Not implemented.");
  }

  public File createNamedTempFile(String prefix, String suffix) throws IOException {
    throw new IllegalStateException("Not implemented.");
  }

  public ITemporaryFileProvider getTemporaryFileProvider() {
    throw new IllegalStateException("Not implemented.");
  }

  @Override
  public IResource getResource(Path path) throws ResourcePathException {
    return prov.getResource(path);
  }

  public boolean isAbsolute(Path path) {
    throw new IllegalStateException("Not implemented.");
  }

  public void validate(Path path, IResourceDescriptor desc, IResourceValidationContext ctx) {
    prov.validate(path, desc, ctx);
  }






}
