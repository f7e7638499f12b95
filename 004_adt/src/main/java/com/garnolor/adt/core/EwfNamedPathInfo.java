/*
 * Value holder pairing a named source's directory with a name path inside it and the source id, as
 * built by splitWfPath. All three are fixed at construction.
 */
package com.garnolor.adt.core;

import java.io.File;

public class EwfNamedPathInfo {
    private final File dir;
    private final String name;
    private final String sourceId;

    public EwfNamedPathInfo(File dir, String name, String sourceId) {
        super();
        this.dir = dir;
        this.name = name;
        this.sourceId = sourceId;
    }

    public File getDir() {
        return dir;
    }

    public String getName() {
        return name;
    }

    public String getSourceId() {
        return sourceId;
    }

}
