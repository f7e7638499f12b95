package com.garnolor.adt.core;

import com.garnolor.adt.config.EwfVariables;

public interface IEwfExecutionWorkflow {
    
    /**
     * The identifier by which this workflow is referenced.
     */
    String getWorkflowId();

    /**
     * Returns input variable definitions.
     */
    EwfVariables.EwfInputVariable[] getInputVariableDefinitions();
    
    /**
     * Returns derived variable definitions.
     */
    EwfVariables.EwfDerivedVariable[] getDerivedVariableDefinitions();

    /**
     * Returns all the groups present in the workflow.
     */
    IEwfGroup[] getGroups();

    /**
     * Returns all tasks in the workflow.
     */
    IEwfTask[] getTasks();

    /**
     * Returns all links in the workflow.
     */
    IEwfLink[] getLinks();

    /**
     * Getter for the workflow name.
     */
    String getName();
    /**
     * Getter for the workflow description.
     */
    String getDescription();
    
    /**
     * Role for running the workflow
     */
    String getRole();
    
    /**
     * What kind of multiple run is supported
     */
    int getMultiplicity();

    /**
     * Returns given workflow continue on failure state.
     */
    boolean continueOnFailure();
    
    /**
     * Expression that evaluates the final state of the workflow 
     */
    String getFinalStateCondition();

}
