// Stand-in for the host platform's file system: resolves path strings to files and paths to resources.
package com.garnolor.dqc.resources.local;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.File;

public interface IFileSystem {

    /** Resolves a path (relative to the file system's root, or pathvar://NAME/...) to a local file. */
    File getFile(String path) throws PathException;

    IResource getResource(Path path) throws ResourcePathException;
}
