// Stand-in for the host platform's URL resource support: the URL resources of the runtime configuration by name.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

public interface IUrlResourceSupport extends IContributedSupport {

    /** Returns the URL resource with the given name, or null. */
    IUrlResource getUrlByName(String name);
}
