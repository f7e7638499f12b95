/*
 * Lifecycle states of a workflow run, each with a readable description. Static helpers group the
 * states: isFinalStatus accepts the three FINISHED_ values, runningStates holds RESUMED, RUNNING
 * and STOPPING, and allStates holds every constant. NOT_RUN belongs to neither group.
 */
package com.garnolor.adt.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This is <i>workflow</i> execution status.
 */
public enum EwfExecutionStatus {

    /** Workflow was not run yet. */
    NOT_RUN("Workflow was not run yet."),

    /** Workflow is running. */
    RUNNING("Workflow is running."),
    
    /** Workflow is being stopped */
    STOPPING("Workflow is being stopped"),

    /** Workflow was finished successfully. */
    FINISHED_OK("Workflow was finished successfully."),

    /** Workflow was finished with failure. */
    FINISHED_FAILURE("Workflow was finished wih failure."),

    /** Stopped */
    FINISHED_STOP("Stopped"),
    RESUMED("Resumed");

    private String description;
    private static Set<EwfExecutionStatus> ALL_STATES;
    private static Set<EwfExecutionStatus> RUNNING_STATES = new HashSet<EwfExecutionStatus>();
    
    static {
    	ALL_STATES = Arrays.stream( values() ).collect( Collectors.toSet() );
    	RUNNING_STATES.add(EwfExecutionStatus.RESUMED);
    	RUNNING_STATES.add(EwfExecutionStatus.RUNNING);
    	RUNNING_STATES.add(EwfExecutionStatus.STOPPING);
    }
    
    private EwfExecutionStatus (String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Returns the constant name, so the description is available only through getDescription.
        return name();
    }
    
    public static boolean isFinalStatus(EwfExecutionStatus status) {
        return status == FINISHED_FAILURE || status == FINISHED_OK || status == FINISHED_STOP;
    }
    
    public static Set<EwfExecutionStatus> allStates(){
    	return ALL_STATES;
    }
    
    public static Set<EwfExecutionStatus> runningStates(){
    	return RUNNING_STATES;
    }

}
