/*
 * Gives empty bodies for the task planner's listener callbacks, so a subclass overrides only the
 * events it cares about and ignores the rest.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionState;

public abstract class EwfTaskPlannerListenerAdapter implements IEwfTaskPlannerListener {

    /**
     * The planner calls this after each status change it records; the throwable is null except on
     * FINISHED_FAILURE.
     */
    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t)
    {
        // do nothing
    }

    public void processorFinished(IEwfExecutionState state)
    {
        // do nothing
    }

    public void processorStarted(IEwfExecutionState state)
    {
        // do nothing
    }

    public void stopPerformed(IEwfExecutionState state)
    {
        // do nothing
    }

    public void stopInitiated() {
        // do nothing
    }

    public void processorFailure(Exception e) {
        // do nothing
    }

    /**
     * The planner reports one evaluation per prerequisite link it examines, such as ACCEPTED,
     * REJECTED, SKIPPED or SKIPPED_FAILURE.
     */
    public void linkEvaluated(String sourceId, String targetId, EwfLinkEvaluation evaluation) {
        // do nothing
    }

}
