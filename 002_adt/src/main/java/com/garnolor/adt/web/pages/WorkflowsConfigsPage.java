/*
 * Builds the hierarchical page whose first step lists workflow configurations. It registers the
 * child steps in the shared HierarchicalPageRegistry: results and tasks below configurations, and
 * resources below both running and results. Each constructor call adds these steps to the
 * singleton registry again.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.HierarchicalPageRegistry;

/**
 * 
 * Page iterating over available Workflow configurations.
 * 
 *
 */
public class WorkflowsConfigsPage extends AbstractHierarchicalPage {
    
    public static final String PATH_ROOT = "wfConfigs";
    private WorkflowServerComponentInstance component;
    
    public WorkflowsConfigsPage(WorkflowServerComponentInstance component) {
        this.component = component;
        
        setFirstStep(new WfConfigurationsStep(component));   
        
        // Steps are keyed by parent step class and path name. The two "resources" registrations
        // each get their own WfTaskResourcesStep instance.
        HierarchicalPageRegistry.getInstance().addStep(WfConfigurationsStep.class, "results", new WfResultsStep(component));
        HierarchicalPageRegistry.getInstance().addStep(WfRunningStep.class, "resources", new WfTaskResourcesStep(component));
        HierarchicalPageRegistry.getInstance().addStep(WfResultsStep.class, "resources", new WfTaskResourcesStep(component));
        HierarchicalPageRegistry.getInstance().addStep(WfConfigurationsStep.class, WfTasksStep.PAGE_ID, new WfTasksStep(component));
    }
    
    public WorkflowServerComponentInstance getComponent() {
        return component;
    }

    /**
     * The component itself is the page's initial input object.
     */
    protected Object getInitialInput() {
        return component;
    }    
}
