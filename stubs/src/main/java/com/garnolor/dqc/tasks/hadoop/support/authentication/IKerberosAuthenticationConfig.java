// Stand-in for the host platform's Kerberos authentication configuration of a Hadoop cluster.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public interface IKerberosAuthenticationConfig extends IHadoopAuthenticationConfig {

    String getPrincipal();

    String getKeytab();
}
