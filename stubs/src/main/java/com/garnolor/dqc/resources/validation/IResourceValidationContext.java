// Stand-in for the host platform's resource validation context (no members are used here).
package com.garnolor.dqc.resources.validation;

public interface IResourceValidationContext {
}
