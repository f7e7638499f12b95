// Stand-in for the host platform's licence option: a named feature a licence may allow.
package com.garnolor.dqc.commons.license;

public final class LicenseOption {

    private final String name;

    public LicenseOption(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
