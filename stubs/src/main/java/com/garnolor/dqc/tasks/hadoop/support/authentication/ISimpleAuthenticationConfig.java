// Stand-in for the host platform's simple (user and password) authentication configuration of a Hadoop cluster.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public interface ISimpleAuthenticationConfig extends IHadoopAuthenticationConfig {

    String getUser();

    String getPassword();
}
