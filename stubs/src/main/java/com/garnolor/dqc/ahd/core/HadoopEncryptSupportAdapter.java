// Stand-in for the host platform's adapter from the general encrypt support to the Hadoop one.
package com.garnolor.dqc.ahd.core;

import com.garnolor.dqc.commons.security.EncryptSupport;

public class HadoopEncryptSupportAdapter implements IHadoopEncryptSupport {
    private final EncryptSupport support;

    public HadoopEncryptSupportAdapter(EncryptSupport support) {
        this.support = support;
    }

    @Override
    public String encrypt(String text) {
        return support.encrypt(text);
    }
}
