/*
 * Keeps a map from names to artifact files and opens them as input streams on request. File names
 * are resolved through the supplied config context, and only regular files are registered. append
 * copies another container's entries in under a parent-name prefix, so one container can gather
 * artifacts from several sources.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ArtifactContainer {

    private final IPmeConfigContext ctx;

    public ArtifactContainer(IPmeConfigContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Holds only entries whose file was a regular file when registered; a repeated name replaces
     * the earlier file.
     */
    private final Map<String, File> artifacts = new HashMap<String, File>();

    public Collection<String> getArtifactNames() {
        return artifacts.keySet();
    }

    /**
     * Returns artifact input stream or <code>null</code> if no artifact with the name exists.
     */
    public InputStream getArtifact(String name) {
        File artifactFile = artifacts.get(name);
        // The file is checked again here, so a file removed after registration yields null rather
        // than an exception; the caller must close the returned stream.
        if (artifactFile == null || !artifactFile.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(artifactFile);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void registerArtifact(String fileName, String name) {
        if (name == null) {
            return;
        }

        try {
            File artifactFile = ctx.resolveFile(fileName);
            // A null resolved file is skipped by the File overload's check.
            registerArtifact(name, artifactFile);        
        } catch (PathException e) {
            // unresolvable paths are silently ignored
        }
    }
    
    public void registerArtifact(String name, File artifactFile) {
        if (artifactFile != null && artifactFile.isFile()) {
        	String artifactKey = name;
            artifacts.put(artifactKey, artifactFile);
        }
    }

    public void append(ArtifactContainer c, String parentName) {
        if (c == null) {
            return;
        }
        for (Map.Entry<String, File> a : c.artifacts.entrySet()) {
            // For example, parent "svc" and key "a.xsl" give "svc/a.xsl"; both containers then
            // refer to the same File objects.
            artifacts.put(parentName + '/' + a.getKey(), a.getValue());
        }
    }

}
