// Stand-in for the host platform's file based configuration environment: relative names resolve against a folder.
package com.garnolor.core.sql.common;

import java.io.File;

public class FileBasedConfigEnvironment implements IConfigEnvironment {

    private final File folder;

    /** @param folder base folder for relative names */
    public FileBasedConfigEnvironment(File folder) {
        this.folder = folder;
    }

    @Override
    public File resolveFile(String name) throws ConfigException {
        if (name == null) {
            throw new ConfigException("no configuration file name given");
        }
        File f = new File(name);
        if (!f.isAbsolute() && folder != null) {
            f = new File(folder, name);
        }
        if (!f.isFile()) {
            throw new ConfigException("configuration file not found: " + f.getAbsolutePath());
        }
        return f;
    }
}
