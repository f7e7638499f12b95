// Stand-in for the host platform's abortable file system: refuses further resolution once its run is stopping.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.model.environment.IAbortableContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;

public class AbortableFileSystem extends DelegatingFileSystem {

    private final IAbortableContext abortable;

    public AbortableFileSystem(IFileSystem parent, IAbortableContext abortable) {
        super(parent);
        this.abortable = abortable;
    }

    @Override
    public File getFile(String path) throws PathException {
        if (abortable.isExiting()) {
            throw new PathException("Execution is being aborted, path not resolved: " + path);
        }
        return super.getFile(path);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        if (abortable.isExiting()) {
            throw new ResourcePathException("Execution is being aborted, path not resolved: " + path);
        }
        return super.getResource(path);
    }
}
