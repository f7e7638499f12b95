// Stand-in for the host platform's Hadoop support: the Hadoop clusters declared in the runtime configuration.
package com.garnolor.dqc.tasks.hadoop.support;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

public interface IHadoopSupport extends IContributedSupport {

    /** @return the cluster of that name, or null */
    Hadoop getHadoopByName(String name);
}
