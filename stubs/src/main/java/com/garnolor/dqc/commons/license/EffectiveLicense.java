// Stand-in for the host platform's effective licence. Nothing in the stand-ins ever yields one (no licence is granted).
package com.garnolor.dqc.commons.license;

public interface EffectiveLicense {

    /** Whether the licence allows the option. */
    boolean allowsOption(LicenseOption option);

    /** CPUs the licence allows; 0 means no limit. */
    int getCpuCount();
}
