// Stand-in for the host platform's delegating file system: hands every call to a parent file system.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;

public class DelegatingFileSystem implements IFileSystem {

    private final IFileSystem parent;

    public DelegatingFileSystem(IFileSystem parent) {
        this.parent = parent;
    }

    @Override
    public File getFile(String path) throws PathException {
        return parent.getFile(path);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        return parent.getResource(path);
    }
}
