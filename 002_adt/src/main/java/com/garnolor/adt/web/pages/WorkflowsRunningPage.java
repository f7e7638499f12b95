/*
 * Hierarchical page whose first step is WfRunningStep, built from the given component. The same
 * component is returned as the page's initial input.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;

/**
 * Page with currently running Workflow executions.
 * 
 *
 */
public class WorkflowsRunningPage extends AbstractHierarchicalPage {
    
    public static final String PATH_ROOT = "wfRunning";
    
    private final WorkflowServerComponentInstance component;
       
    public WorkflowsRunningPage(WorkflowServerComponentInstance component) {
        this.component = component;
        
        setFirstStep(new WfRunningStep(component));    
    }
    
    @Override
    protected Object getInitialInput() {
        // The stored component is the input this page starts from.
        return component;
    }
}
