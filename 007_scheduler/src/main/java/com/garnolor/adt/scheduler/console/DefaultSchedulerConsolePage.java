/*
 * Console page that starts its hierarchy with the given step and feeds it the scheduler component
 * as initial input, so the step's getObject receives the component.
 */
package com.garnolor.adt.scheduler.console;

import com.garnolor.adt.scheduler.server.AbstractSchedulerServerComponentInstance;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;

/**
 * Default scheduler console page.
 * 
 * @param <T>
 *            component implementation
 */
public class DefaultSchedulerConsolePage<T extends AbstractSchedulerServerComponentInstance<?, ?>> extends AbstractHierarchicalPage {

    private T component;

    public DefaultSchedulerConsolePage(final T component, final HierarchicalCollectionPageStepBase step) {
        this.component = component;
        this.setFirstStep(step);
    }

    @Override
    protected Object getInitialInput() {
        // This is the object handed to the first step.
        return component;
    }

    public T getComponent() {
        return component;
    }
}
