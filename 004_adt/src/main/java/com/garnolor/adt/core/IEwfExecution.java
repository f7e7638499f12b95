/*
 * Control and read view of one workflow run. It exposes the workflow, context and host, overall
 * status and timings, per-task states found by task or id, link results, variables, task
 * exceptions and resource files, and resume information. Planner listeners can be added and
 * removed to observe scheduling.
 */
package com.garnolor.adt.core;

import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.variables.VarValue;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Execution of a workflow.
 */
public interface IEwfExecution {

	/**
	 * Stops the execution of the workflow.
	 */
	public void stop();

	public IEwfExecutionWorkflow getWorkflow();

	public IEwfExecutionContext getContext();

	public IEwfHostInfo getHostInfo();

    public EwfExecutionStatus getStatus();

	public IEwfTaskState getTaskState(IEwfTask task);

	public IEwfTaskState getTaskStateById(String rootTaskId);

	public IEwfTaskState[] getTaskStates();

	public void addPlannerListener(IEwfTaskPlannerListener listener);

	public void removePlannerListener(IEwfTaskPlannerListener listener);

	public boolean isForcedResume();

	public boolean isResumable();

	public boolean isActive();

	public Date getStarted();

	public Date getFinished();

	public String getResumeId();

	public String getUserName();

    /**
     * A link is identified by the ids of its source and target tasks.
     */
    public EwfLinkEvaluation getLinkEvaluationState(String sourceId, String targetId);

    public String getTaskException(String taskId);
    
    public Map<String, VarValue> getVariables();

    public String getInstanceId();

    public String getWorkflowId();

    public File[] listResourcesForTask(String taskId);

    public boolean isConfigChanged();

}
