// Stand-in for the host platform's page step registry: child steps reached by name below a step class.
package com.garnolor.dqc.web.page;

import java.util.HashMap;
import java.util.Map;

public final class HierarchicalPageRegistry {
    private static final HierarchicalPageRegistry INSTANCE = new HierarchicalPageRegistry();

    private final Map<Class<?>, Map<String, HierarchicalPageStepBase>> steps = new HashMap<Class<?>, Map<String, HierarchicalPageStepBase>>();

    private HierarchicalPageRegistry() {
    }

    public static HierarchicalPageRegistry getInstance() {
        return INSTANCE;
    }

    /** Makes {@code step} reachable by the path element {@code name} below steps of {@code parentStepClass}. */
    public synchronized void addStep(Class<? extends HierarchicalPageStepBase> parentStepClass, String name, HierarchicalPageStepBase step) {
        Map<String, HierarchicalPageStepBase> children = steps.get(parentStepClass);
        if (children == null) {
            children = new HashMap<String, HierarchicalPageStepBase>();
            steps.put(parentStepClass, children);
        }
        children.put(name, step);
    }

    /** @return the child step of the step class (or of a superclass) by name, or null */
    public synchronized HierarchicalPageStepBase findStep(Class<?> parentStepClass, String name) {
        for (Class<?> c = parentStepClass; c != null; c = c.getSuperclass()) {
            Map<String, HierarchicalPageStepBase> children = steps.get(c);
            if (children != null && children.containsKey(name)) {
                return children.get(name);
            }
        }
        return null;
    }
}
