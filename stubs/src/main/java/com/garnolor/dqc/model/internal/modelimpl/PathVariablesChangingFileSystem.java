// Stand-in for the host platform's path-variable overlay: pathvar://NAME paths use the given folders first, the parent file system otherwise.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PathVariablesChangingFileSystem extends DelegatingFileSystem {

    private final IFileSystem parent;
    private final Map<String, File> variables;

    public PathVariablesChangingFileSystem(IFileSystem parent, Map<String, File> variables) {
        super(parent);
        this.parent = parent;
        this.variables = variables == null ? new HashMap<String, File>() : new HashMap<String, File>(variables);
    }

    @Override
    public File getFile(String path) throws PathException {
        File f = path == null ? null : overlay(new Path(path));
        return f != null ? f : super.getFile(path);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        File f = overlay(path);
        return f != null ? DefaultFileSystem.toResource(f) : super.getResource(path);
    }

    /** Names the overlay's path variables (sorted) and the parent file system. */
    @Override
    public String toString() {
        return "path variables " + new TreeMap<String, File>(variables) + " over " + parent;
    }

    private File overlay(Path path) {
        String[] pv = DefaultFileSystem.splitPathVariable(path);
        if (pv == null || !variables.containsKey(pv[0])) {
            return null;
        }
        File base = variables.get(pv[0]);
        return pv[1].length() == 0 ? base : new File(base, pv[1]);
    }
}
