// Stand-in for the host platform's property path: where in a bean a validation message points (e.g. "groups[1].name").
package com.garnolor.dqc.model.validation;

/**
 * Immutable: addProperty and addIndex return a new, longer path.
 */
public class PathContext {

    private final String path;

    public PathContext() {
        this("");
    }

    private PathContext(String path) {
        this.path = path;
    }

    public PathContext addProperty(String name) {
        return new PathContext(path.length() == 0 ? name : path + "." + name);
    }

    public PathContext addIndex(int index) {
        return new PathContext(path + "[" + index + "]");
    }

    /** The last property of the path with its indexes (e.g. "taskIds[2]" of "groups[0].taskIds[2]"). */
    public String getElement() {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathContext && ((PathContext) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
