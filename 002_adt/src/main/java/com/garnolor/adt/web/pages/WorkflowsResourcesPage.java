/*
 * Hierarchical page whose first step is WfResourcesStep, built from the given component. The same
 * component is returned as the page's initial input.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;

/**
 * Page with resource definitions.
 * 
 *
 */
public class WorkflowsResourcesPage extends AbstractHierarchicalPage {
    
    public static final String PATH_ROOT = "wfResources";
    
    private final WorkflowServerComponentInstance component;
        
    public WorkflowsResourcesPage(WorkflowServerComponentInstance component) {
        this.component = component;
        
        setFirstStep(new WfResourcesStep(component));
    }
    
    @Override
    protected Object getInitialInput() {
        // The stored component is the input this page starts from.
        return component;
    }
}
