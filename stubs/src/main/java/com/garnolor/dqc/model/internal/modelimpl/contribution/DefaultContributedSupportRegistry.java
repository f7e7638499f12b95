// Stand-in for the host platform's contributed support registry implementation: a map from interface to support object.
package com.garnolor.dqc.model.internal.modelimpl.contribution;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filled by whoever reads the runtime configuration (one support object per interface).
 */
public class DefaultContributedSupportRegistry implements IContributedSupportRegistry {

    private final Map<Class<?>, IContributedSupport> supports = new LinkedHashMap<Class<?>, IContributedSupport>();

    /** Registers a support under its interface; a later registration replaces an earlier one. */
    public synchronized <T extends IContributedSupport> void registerSupport(Class<T> type, T support) {
        supports.put(type, support);
    }

    @Override
    public synchronized <T extends IContributedSupport> T getSupport(Class<T> type) {
        Object support = supports.get(type);
        if (support == null) {
            // fall back to any registered support implementing the interface
            for (IContributedSupport s : supports.values()) {
                if (type.isInstance(s)) {
                    support = s;
                    break;
                }
            }
        }
        return type.cast(support);
    }
}
