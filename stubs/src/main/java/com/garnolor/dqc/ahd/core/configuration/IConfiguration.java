// Stand-in for the host platform's key/value configuration of a Hadoop cluster.
package com.garnolor.dqc.ahd.core.configuration;

public interface IConfiguration {

    /**
     * @return the trimmed value of the key
     * @throws IllegalArgumentException when the key has no (non-blank) value
     */
    String getTrimmedValueRequired(String key);
}
