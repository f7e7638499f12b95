// Stand-in for the host platform's path variable: a name standing for a folder path (pathvar://NAME/...).
package com.garnolor.dqc.model.internal.modelimpl.config;

/**
 * Bean: read from and written to configuration files through its getters and setters.
 */
public class PathVariable {

    private String name;
    private String value;

    public PathVariable() {
    }

    public PathVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The folder path the variable stands for. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
