// Stand-in for the host platform's resource descriptor: what kind of resource a property expects (no members are used here).
package com.garnolor.dqc.resources.validation;

public interface IResourceDescriptor {
}
