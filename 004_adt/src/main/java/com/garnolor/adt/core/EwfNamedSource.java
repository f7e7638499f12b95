package com.garnolor.adt.core;

import java.io.File;

/**
 * A workflow source: an id and the folder it stands for.
 */
public class EwfNamedSource implements IEwfNamedSource {
    private final String id;
    private final File path;

    /**
     * Both values are kept as given, with no null or existence check.
     */
    public EwfNamedSource(String id, File path) {
        this.id = id;
        this.path = path;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public File getPath() {
        return path;
    }
}
