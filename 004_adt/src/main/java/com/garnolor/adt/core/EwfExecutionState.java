/*
 * Pairs a workflow instance id and status with its execution context. The remaining state queries
 * go through that context: variable access comes from its IEwfVariableSupport service, and the
 * final-state result and workflow id are delegated to it.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.variables.IEwfVariableReadSupport;
import com.garnolor.adt.variables.IEwfVariableSupport;

public class EwfExecutionState implements IEwfExecutionState {
    String instanceId;
    EwfExecutionStatus status;
    IEwfExecutionContext context;

    public EwfExecutionState(String instanceId, EwfExecutionStatus status, IEwfExecutionContext context) {
        this.instanceId = instanceId;
        this.status = status;
        this.context = context;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public EwfExecutionStatus getStatus() {
        return status;
    }

    @Override
    public IEwfVariableReadSupport getVariableSupport() {
        // A null context yields null here. The final-state and workflow-id getters need a non-null
        // context.
        if (context != null) {
            return context.getService(IEwfVariableSupport.class);
        }
        return null;
    }

    @Override
    public Boolean getFinalStateResult() {
        return context.evaluateFinalState();
    }

    @Override
    public String getWorkflowId() {
        return context.getWorkflowId();
    }

}
