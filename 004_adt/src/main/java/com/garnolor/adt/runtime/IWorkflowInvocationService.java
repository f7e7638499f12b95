package com.garnolor.adt.runtime;

import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.variables.VarValue;

import java.util.Map;

/**
 * This class is used for calling other workflows.
 *
 */
public interface IWorkflowInvocationService {
    /**
     * Name under which this capability is looked up.
     */
    String CAPABILITY_NAME = "WorkflowInvocationService";

    /**
     * Stops the given nested workflow.
     */
    void stopWorkflow(String workflowId);

    /**
     * Invokes nested workflow.
     *
     * @param workflowLocation      workflow location
     * @param variables             variables for workflow
     * @param executionLogProcessor execution log processor
     * @return information about the invocation
     */
    @Deprecated
    default WorkflowInvocationInfo runWorkflow(String workflowLocation, Map<String, VarValue> variables,
                    IEwfTaskPlannerListener executionLogProcessor) {
        return runWorkflow(workflowLocation, variables, executionLogProcessor, null);
    }

    /**
     * Invokes nested workflow.
     *
     * @param workflowLocation      workflow location
     * @param variables             variables for workflow
     * @param executionLogProcessor execution log processor
     * @param owner                 workflow id in case of invocation, null in case of root or standalone workflow
     * @return information about the invocation
     *
     */
    WorkflowInvocationInfo runWorkflow(String workflowLocation, Map<String, VarValue> variables,
        IEwfTaskPlannerListener executionLogProcessor, String owner);

    /**
     * remove deferred workflows.
     *
     * @param workflowId id of workflow
     * @return false if there are no deferred process
     */
    boolean removeDeferred(String workflowId);

    /**
     * Check, if it is possible to run workflow with parallel option.
     *
     * @return true if it is possible to run workflow with parallel option, otherwise false
     */
    boolean supportParallel();

    /**
     * Check, if named sources are supported by current runtime environment.
     *
     * @return true if named sources are supported by current runtime environment, otherwise false
     */
    boolean supportNamedSources();
}
