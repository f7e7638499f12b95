// Stand-in for the host platform's configuration environment: resolves configuration file names.
package com.garnolor.core.sql.common;

import java.io.File;

public interface IConfigEnvironment {

    /**
     * Resolves a configuration file name.
     *
     * @return the existing file
     * @throws ConfigException when the file does not exist
     */
    File resolveFile(String name) throws ConfigException;
}
