/*
 * Hierarchical page whose only step set here is WfDeferredStep, built from the component passed
 * in. The same component is returned as the page's initial input.
 */
package com.garnolor.adt.web.pages;

import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;

/**
 * Page with deferred Workflow runs.
 * 
 */
public class WorkflowsDeferredRunPage extends AbstractHierarchicalPage {
    
    public static final String PATH_ROOT = "wfDeferred";
    
    private final WorkflowServerComponentInstance component;   
    
    public WorkflowsDeferredRunPage(WorkflowServerComponentInstance component) {
        this.component = component;
        
        setFirstStep(new WfDeferredStep(component));
    }   
    
    @Override
    protected Object getInitialInput() {
        // The stored component is the input this page starts from.
        return component;
    }
}
