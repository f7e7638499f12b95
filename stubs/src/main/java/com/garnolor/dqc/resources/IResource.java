// Stand-in for the host platform's resource: a file or folder addressed by a path.
package com.garnolor.dqc.resources;

import com.garnolor.dqc.commons.paths.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IResource {

    /** The path addressing this resource. */
    Path getPath();

    /** Last part of the path. */
    String getName();

    String getAbsolutePath();

    String getCanonicalPath() throws IOException;

    boolean exists();

    boolean isFile();

    boolean isDirectory();

    /** Size in bytes (0 for a folder or a missing file). */
    long length();

    /** Same as {@link #length()}. */
    long getSize();

    /** Time of last modification in milliseconds, 0 when unknown. */
    long lastModified() throws IOException;

    /** The folder containing this resource, or null at the top. */
    IResource getParentResource();

    /** The resource of the given name inside this folder (it need not exist). */
    IResource getChildResource(String name);

    /** Resources inside this folder (empty for a file). */
    IResource[] listResources() throws IOException;

    /** Creates this folder and any missing parents; false when nothing was created. */
    boolean mkdirs();

    /** Deletes this file or empty folder; false when nothing was deleted. */
    boolean delete();

    InputStream getInputStream() throws IOException;

    /** Opens the file for writing, replacing its content. */
    OutputStream getOutputStream() throws IOException;

    /** Copies this file's content to the target, replacing it. */
    void copy(IResource target) throws IOException;

    /** Moves this file or folder to the target, replacing a file there. */
    void move(IResource target) throws IOException;
}
