// Stand-in for the host platform's contributed support: marker of a support object kept in the contributed support registry.
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupport {
}
