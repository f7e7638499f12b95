// Stand-in for the host platform's URL resource: an address and how to authenticate to it.
package com.garnolor.dqc.commons.url;

import com.garnolor.dqc.commons.auth.IAuthConfig;

public interface IUrlResource {

    String getUrl();

    IAuthConfig getAuthConfig();
}
