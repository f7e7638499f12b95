// Stand-in for the host platform's Hadoop service configuration: a service of a cluster and how it authenticates.
package com.garnolor.dqc.tasks.hadoop.support;

import com.garnolor.dqc.tasks.hadoop.support.authentication.AuthenticationType;

public interface IHadoopServiceConfig {

    AuthenticationType getAuthenticationType();
}
