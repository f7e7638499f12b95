/*
 * Holds, as plain fields, the record of a deferred workflow entry: the workflow and instance ids,
 * a resume id, a forced-resume flag, two timestamps, and the workflow-level and task-level
 * variables in bean form. There is no logic. Each setter stores the given reference as is, so Date
 * objects and arrays stay shared with the caller, and unset fields read as null (forcedResume
 * reads as false).
 */
package com.garnolor.adt.model.storage.bean;

import java.util.Date;

public class DeferredWorkflowInfoBean {
    private String resumeId;
    /**
     * Primitive, so an entry that never set it reads as false rather than null.
     */
    private boolean forcedResume;
    private Date lastModified;
    private Date enqueued;
    private String workflowId;
    private String workflowInstanceId;
    /**
     * Element types match what VariablesConversionUtils produces from and turns back into the
     * model's variable arrays.
     */
    private VariableBean[] variables;
    private TaskVariableBean[] taskVariables;

    public String getResumeId() {
        return resumeId;
    }

    public void setResumeId(String resumeId) {
        this.resumeId = resumeId;
    }

    public boolean isForcedResume() {
        return forcedResume;
    }

    public void setForcedResume(boolean forcedResume) {
        this.forcedResume = forcedResume;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowInstanceId() {
        return workflowInstanceId;
    }

    public void setWorkflowInstanceId(String workflowInstanceId) {
        this.workflowInstanceId = workflowInstanceId;
    }

    public VariableBean[] getVariables() {
        return variables;
    }

    public void setVariables(VariableBean[] variables) {
        this.variables = variables;
    }

    public Date getEnqueued() {
        return enqueued;
    }

    public void setEnqueued(Date enqueued) {
        this.enqueued = enqueued;
    }

    public TaskVariableBean[] getTaskVariables() {
        return taskVariables;
    }

    public void setTaskVariables(TaskVariableBean[] taskVariables) {
        this.taskVariables = taskVariables;
    }
}
