/*
 * Flat, mutable snapshot of one workflow run for persistence. It covers identity and timestamps,
 * the execution state, the resume and configuration flags, variables, per-task state beans, link
 * evaluations and host information. Every accessor simply reads or assigns its field without
 * copying, so arrays and Dates passed in remain shared with the caller. Unset object fields read
 * as null.
 */
package com.garnolor.adt.model.storage.bean;

import com.garnolor.adt.core.EwfExecutionStatus;

import java.util.Date;

public class WorkflowPersistModelBean {
    /**
     * Id of this stored run, separate from workflowId, which names the workflow it ran.
     */
    private String id;
    private String workflowId;
    private Date wfTimestamp;
    private Date started;
    private Date stopped;
    private EwfExecutionStatus state;
    /**
     * Boxed Boolean, unlike the primitive flags below, so it can also be null, meaning not
     * recorded; callers unboxing it must handle that.
     */
    private Boolean finalState;
    private String resumedId;
    private String details;
    /**
     * Primitive flags default to false when a stored run never set them.
     */
    private boolean forcedResume;
    private boolean configChanged;
    /**
     * Workflow-level variables; task-scoped ones live separately in taskVariables, each tagged
     * with its task name.
     */
    private VariableBean[] wfVariables;
    private TaskVariableBean[] taskVariables;
    /**
     * One entry per task, each of which may also carry its own compensation states.
     */
    private WorkflowTaskPersistModelBean[] tasks;
    private LinkEvaluationBean[] linkEvaluations;
    private HostInfoBean hostInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public Date getWfTimestamp() {
        return wfTimestamp;
    }

    public void setWfTimestamp(Date wfTimestamp) {
        this.wfTimestamp = wfTimestamp;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getStopped() {
        return stopped;
    }

    public void setStopped(Date stopped) {
        this.stopped = stopped;
    }

    public EwfExecutionStatus getState() {
        return state;
    }

    public void setState(EwfExecutionStatus state) {
        this.state = state;
    }

    public String getResumedId() {
        return resumedId;
    }

    public void setResumedId(String resumedId) {
        this.resumedId = resumedId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isForcedResume() {
        return forcedResume;
    }

    public void setForcedResume(boolean forcedResume) {
        this.forcedResume = forcedResume;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    public VariableBean[] getWfVariables() {
        return wfVariables;
    }

    public void setWfVariables(VariableBean[] wfVariables) {
        this.wfVariables = wfVariables;
    }

    public TaskVariableBean[] getTaskVariables() {
        return taskVariables;
    }

    public void setTaskVariables(TaskVariableBean[] taskVariables) {
        this.taskVariables = taskVariables;
    }

    public WorkflowTaskPersistModelBean[] getTasks() {
        return tasks;
    }

    public void setTasks(WorkflowTaskPersistModelBean[] tasks) {
        this.tasks = tasks;
    }

    public LinkEvaluationBean[] getLinkEvaluations() {
        return linkEvaluations;
    }

    /**
     * The parameter name differs from the field but the array is stored unchanged.
     */
    public void setLinkEvaluations(LinkEvaluationBean[] links) {
        this.linkEvaluations = links;
    }

    public Boolean getFinalState() {
        return finalState;
    }

    public void setFinalState(Boolean finalState) {
        this.finalState = finalState;
    }

    public HostInfoBean getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(HostInfoBean hostInfo) {
        this.hostInfo = hostInfo;
    }
}
