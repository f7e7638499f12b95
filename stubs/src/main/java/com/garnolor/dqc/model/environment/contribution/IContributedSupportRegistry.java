// Stand-in for the host platform's contributed support registry: support objects looked up by their interface.
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupportRegistry {

    /** Returns the support registered for the given interface, or null when there is none. */
    <T extends IContributedSupport> T getSupport(Class<T> type);
}
