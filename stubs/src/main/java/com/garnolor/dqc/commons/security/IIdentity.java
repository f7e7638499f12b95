// Stand-in for the host platform's user identity: name, roles, attributes.
package com.garnolor.dqc.commons.security;

public interface IIdentity {

    String getName();

    boolean hasRole(String roleName);

    /** The value of a user attribute, or null. */
    String getAttribute(String name);
}
