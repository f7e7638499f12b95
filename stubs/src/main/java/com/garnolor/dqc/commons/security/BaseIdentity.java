// Stand-in for the host platform's base identity: a named user with no roles and no attributes (subclasses add them).
package com.garnolor.dqc.commons.security;

public class BaseIdentity implements IIdentity {

    private final String name;

    public BaseIdentity(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasRole(String roleName) {
        return false;
    }

    @Override
    public String getAttribute(String attributeName) {
        return null;
    }
}
