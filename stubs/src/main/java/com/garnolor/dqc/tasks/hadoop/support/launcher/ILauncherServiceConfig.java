// Stand-in for the host platform's launcher service configuration of a Hadoop cluster.
package com.garnolor.dqc.tasks.hadoop.support.launcher;

import com.garnolor.dqc.tasks.hadoop.support.IHadoopServiceConfig;

public interface ILauncherServiceConfig extends IHadoopServiceConfig {
}
