// Stand-in for the host platform's encryption used for secrets in Hadoop launch files.
package com.garnolor.dqc.ahd.core;

public interface IHadoopEncryptSupport {

    /** @return the encrypted form of the text */
    String encrypt(String text);
}
