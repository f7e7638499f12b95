/*
 * Read-only view of a workflow instance's id, status, variables and final-state result.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.variables.IEwfVariableReadSupport;

public interface IEwfExecutionState {
    String getInstanceId();

    String getWorkflowId();

    EwfExecutionStatus getStatus();

    IEwfVariableReadSupport getVariableSupport();

    Boolean getFinalStateResult();
}
