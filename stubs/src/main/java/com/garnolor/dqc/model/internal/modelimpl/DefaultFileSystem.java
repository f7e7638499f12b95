// Stand-in for the host platform's local file system: paths over java.io, relative to a root folder, with pathvar:// variables.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.FileResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.util.Arrays;

/**
 * Accepted paths: plain paths (absolute, or relative to the first root), {@code file://...} and
 * {@code pathvar://NAME/rest} (the folder of path variable NAME, then rest). Other protocols are
 * refused.
 */
public class DefaultFileSystem implements IFileSystem {

    static final String PATHVAR_PROTOCOL = "pathvar";

    private final File[] roots;
    private final PathVariable[] pathVariables;

    public DefaultFileSystem(File[] roots) {
        this(roots, null, null);
    }

    /**
     * @param roots folders relative paths resolve against (the first one is used)
     * @param pathVariables path variables for pathvar:// paths (may be null)
     * @param registry contributed supports of the configuration (not needed for local paths)
     */
    public DefaultFileSystem(File[] roots, PathVariable[] pathVariables, IContributedSupportRegistry registry) {
        this.roots = roots == null ? new File[0] : roots.clone();
        this.pathVariables = pathVariables == null ? new PathVariable[0] : pathVariables.clone();
    }

    @Override
    public File getFile(String path) throws PathException {
        if (path == null) {
            throw new PathException("No path given");
        }
        return toFile(new Path(path));
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        try {
            return toResource(toFile(path));
        } catch (PathException e) {
            throw new ResourcePathException(e.getMessage(), e);
        }
    }

    /** Names the roots and the path variables. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (PathVariable pv : pathVariables) {
            sb.append(sb.length() == 0 ? "" : ", ").append(pv.getName()).append('=').append(pv.getValue());
        }
        return "roots " + Arrays.toString(roots) + ", path variables {" + sb + "}";
    }

    private File toFile(Path path) throws PathException {
        String protocol = path.getProtocol();
        if (PATHVAR_PROTOCOL.equalsIgnoreCase(protocol)) {
            String[] pv = splitPathVariable(path);
            File base = findPathVariable(pv[0]);
            if (base == null) {
                throw new PathException("Unknown path variable '" + pv[0] + "' in path " + path);
            }
            return pv[1].length() == 0 ? base : new File(base, pv[1]);
        }
        if (!Path.FILE_PROTOCOL.equalsIgnoreCase(protocol)) {
            throw new PathException("Unsupported protocol '" + protocol + "' in path " + path);
        }
        return resolveLocal(path.getPath());
    }

    private File findPathVariable(String name) {
        for (PathVariable v : pathVariables) {
            if (name.equals(v.getName()) && v.getValue() != null) {
                return resolveLocal(v.getValue());
            }
        }
        return null;
    }

    private File resolveLocal(String local) {
        File f = new File(local);
        if (f.isAbsolute() || roots.length == 0) {
            return f;
        }
        return new File(roots[0], local);
    }

    /** A file resource addressed by the file's absolute path. */
    static IResource toResource(File file) {
        File abs = file.getAbsoluteFile();
        return new FileResource(new Path(abs.getPath().replace(File.separatorChar, '/')), abs);
    }

    /** For {@code pathvar://NAME/rest}: {NAME, rest}; null for any other path. */
    static String[] splitPathVariable(Path path) {
        if (!PATHVAR_PROTOCOL.equalsIgnoreCase(path.getProtocol())) {
            return null;
        }
        String s = path.getPath();
        int slash = s.indexOf('/');
        if (slash < 0) {
            return new String[] {s, ""};
        }
        return new String[] {s.substring(0, slash), s.substring(slash + 1)};
    }
}
