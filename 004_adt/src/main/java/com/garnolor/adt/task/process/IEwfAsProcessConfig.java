package com.garnolor.adt.task.process;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FolderName;

/**
 * Settings for running a task as a separate Java process: which Java to use, its options, and
 * which bootstrap jar to launch.
 */
public interface IEwfAsProcessConfig extends IEwfTaskExecutableConfig {

    /**
     * Get the root path to directory that contains "bin/java" or "bin/java.exe"
     * @return path to Java home
     */
    @FolderName(existing = false)
    @DisableProtocol(resource = true)
    String getJavaDir();
    void setJavaDir(String javaDir);

    /**
     * Get Java options
     * @return  jvm options value
     */
    String getJavaOptions();
    void setJavaOptions(String javaOptions);

    /**
     * Give us a bootstrap jar for a configuration.
     * @see BootstrapJar
     * @return bootstrap jar to launch
     */
    BootstrapJar bootstrapJar(IEwfTaskExecutionContext ctx);

}
