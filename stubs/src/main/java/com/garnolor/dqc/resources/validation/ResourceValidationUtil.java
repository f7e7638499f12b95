// Stand-in for the host platform's resource path checks.
package com.garnolor.dqc.resources.validation;

import com.garnolor.dqc.commons.paths.Path;

public final class ResourceValidationUtil {

    private ResourceValidationUtil() {
    }

    /**
     * Checks the protocol of the path against the descriptor. Descriptors of the stand-in carry no
     * protocol restrictions, so there is nothing to report.
     */
    public static void validateProtocols(Path path, IResourceDescriptor desc, IResourceValidationContext ctx) {
    }
}
