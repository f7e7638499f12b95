// Stand-in for the host platform's Hadoop authentication configuration.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public interface IHadoopAuthenticationConfig {
}
