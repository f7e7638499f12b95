// Stand-in for the host platform's resource provider: turns paths into resources.
package com.garnolor.dqc.resources;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.validation.IResourceDescriptor;
import com.garnolor.dqc.resources.validation.IResourceValidationContext;

public interface IResourceProvider {

    /** Returns the resource for the path (null when the provider does not serve its protocol). */
    IResource getResource(Path path) throws ResourcePathException;

    /** Checks a path against what the descriptor allows; problems go to the context. */
    void validate(Path path, IResourceDescriptor desc, IResourceValidationContext ctx);
}
