// Stand-in for the host platform's server support: the configured servers by name.
package com.garnolor.one2.client.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

public interface IOne2Support extends IContributedSupport {

    /** @return the server configured under the name, or null */
    IOne2Resource getOneResource(String serverName);
}
