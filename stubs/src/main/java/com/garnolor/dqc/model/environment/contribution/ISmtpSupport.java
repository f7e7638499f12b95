// Stand-in for the host platform's SMTP support: the SMTP server resources of the runtime configuration by name.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.smtp.ISmtpResource;

public interface ISmtpSupport extends IContributedSupport {

    /** Returns the SMTP resource with the given name, or null. */
    ISmtpResource getSmtpResourceByName(String name);
}
