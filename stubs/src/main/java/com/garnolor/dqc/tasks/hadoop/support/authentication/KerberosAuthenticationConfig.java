// Stand-in for the host platform's Kerberos authentication bean: principal and keytab file.
package com.garnolor.dqc.tasks.hadoop.support.authentication;

public class KerberosAuthenticationConfig implements IKerberosAuthenticationConfig {
    private String principal;
    private String keytab;

    @Override
    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    public String getKeytab() {
        return keytab;
    }

    public void setKeytab(String keytab) {
        this.keytab = keytab;
    }
}
