/*
 * Describes a workflow run queued for later execution: the requesting user, the workflow, the
 * planning time, resume data and the workflow and task variables. Its variable getters and setters
 * convert between in-memory maps and `WorkflowPersistModel` arrays. The username travels inside
 * the variable array under a reserved name, so `getVariables` and `setVariables` work as a pair.
 * When an object is filled through the no-argument constructor and setters, only `resumedId` and
 * the forced flag are set, and `restoreResumeInfo` rebuilds the resume object from them.
 */
package com.garnolor.adt.runtime.state.storage;

import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DTO for deffered workflow
 */
public class DeferredWorkflowModel {
    /**
     * Reserved variable name: `getVariables` writes the username under it, and `setVariables`
     * removes it from the map and restores `username`.
     */
    private static final String DEFFERED_USER_NAME = "_deffered_user_name_";

    /**
     * workflow instance id
     */
    private String instanceId;
    /**
     * workflow id
     */
    private String workflowId;

    /**
     * Date of planning.
     */
    private Date enqueued;

    /**
     * Last modification of the source workflow.
     */
    private Date workflowLastModified;

    /**
     * Resumed Id for delayed execution
     */
    private String resumedId;
    /**
     * is delayed resume forced
     */
    private boolean isForcedResume = false;

    /**
     * variables for delayed execution
     */
    private Map<String, VarValue> variables;

    /**
     * Task variables to be set before delayed execution.
     */
    private Map<String, Map<String, VarValue>> taskVariables;

    /**
     * Planner listener if there is one attached
     */
    private IEwfTaskPlannerListener plannerListener = null;

    /**
     * Username of the deferred workflow
     */
    private String username;

    /**
     * EWF Resume information. Backup of this object is {@link #resumedId} so this value can be null when
     * using deferred workflow model storage created from storage(before {@link #restoreResumeInfo()} is called)
     */
    private EwfResumeInfo resumeInfo;

    /**
     * Leaves every field null and the forced flag false until the setters fill them.
     */
    public DeferredWorkflowModel() {
    }

    /**
     * Constructor of this DTO
     *
     * @param workflowEntry workflow definition
     * @param username username initiated this resume
     * @param variables resume variables
     * @param taskVars task variables
     * @param info info about resume
     * @param plannerListener planner listener to be used
     */
    public DeferredWorkflowModel(WorkflowEntry workflowEntry, String username, Map<String, VarValue> variables, Map<String, Map<String, VarValue>> taskVars, EwfResumeInfo info, IEwfTaskPlannerListener plannerListener) {
        this.plannerListener = plannerListener;
        workflowId = workflowEntry.getId();
        this.username = username;
        // The planning time is taken when the model is constructed.
        enqueued = new Date();
        workflowLastModified = workflowEntry.getLastModified();
        // With null info, `resumedId` stays null and `isForcedResume` stays false, so
        // `restoreResumeInfo` later returns null.
        if (info != null) {
            resumedId = info.getResumedId();
            isForcedResume = info.isForcedResume();
        }
        // save info, its backup is stored in resumedId
        resumeInfo = info;

        this.variables = variables;
        this.taskVariables = taskVars;
    }


    /**
     * @return planner listener if it is set
     */
    public IEwfTaskPlannerListener getPlannerListener() {
        return plannerListener;
    }

    /**
     * @return called user
     */
    public String getUsername() {
        return username;
    }

    /**
     * Builds the resume object only once and caches it. The id is trimmed, so "  " gives an object
     * with a null id; if both the object and `resumedId` are null, the method returns null.
     */
    public EwfResumeInfo restoreResumeInfo(){
        // rebuilds the info only when it is missing but resumedId is known
        if (resumeInfo == null && resumedId != null){
            resumeInfo = new EwfResumeInfo(StringUtil.trimToNull(resumedId));
            resumeInfo.setForcedResume(isForcedResume);
        }

        return resumeInfo;
    }

    private WorkflowPersistModel.VariableModel[] createVariables(Map<String, VarValue> variables) {
        List<WorkflowPersistModel.VariableModel> variableModels = new ArrayList<>();
        if (variables != null) {
            for (Map.Entry<String, VarValue> entry : variables.entrySet()) {
                VarValue value = entry.getValue();
                variableModels.add(new WorkflowPersistModel.VariableModel(entry.getKey(), value));
            }
        }
        return variableModels.toArray(new WorkflowPersistModel.VariableModel[variableModels.size()]);
    }

    private WorkflowPersistModel.TaskVariableModel[] createTaskVariables(
            Map<String, Map<String, VarValue>> taskVars) {
        List<WorkflowPersistModel.TaskVariableModel> taskVarModels = new ArrayList<>();
        if (taskVars != null && taskVars.size() > 0) {
            for (Map.Entry<String, Map<String, VarValue>> entry : taskVars.entrySet()) {
                Map<String, VarValue> map = entry.getValue();
                if (map != null) {
                    for (Map.Entry<String, VarValue> innerEntry : map.entrySet()) {
                        taskVarModels.add(new WorkflowPersistModel.TaskVariableModel(entry.getKey(), innerEntry.getKey(), innerEntry.getValue()));
                    }
                }
            }
        }
        return taskVarModels.toArray(new WorkflowPersistModel.TaskVariableModel[taskVarModels.size()]);
    }

    public String getResumeId() {
        return resumedId;
    }

    public void setResumeId(String resumeId) {
        resumedId = resumeId;
    }

    public boolean isForcedResume() {
        return isForcedResume;
    }

    public void setForcedResume(boolean forcedResume) {
        isForcedResume = forcedResume;
    }

    public Date getLastModified() {
        return workflowLastModified;
    }

    public void setLastModified(Date lastModified) {
        this.workflowLastModified = lastModified;
    }

    public Date getEnqueued() {
        return enqueued;
    }

    public void setEnqueued(Date enqueued) {
        this.enqueued = enqueued;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowInstanceId() {
        return instanceId;
    }

    public void setWorkflowInstanceId(String workflowInstanceId) {
        this.instanceId = workflowInstanceId;
    }

    public Map<String, VarValue> getVariablesAsMap() {
        return variables;
    }

    /**
     * The username entry always comes first, followed by one entry per variable. For example,
     * {a=1} gives [reserved user entry, a], and a null map gives only the user entry.
     */
    public WorkflowPersistModel.VariableModel[] getVariables() {
        List<WorkflowPersistModel.VariableModel> out = new ArrayList<>();

        // save username `as` variable ;)
        out.add(new WorkflowPersistModel.VariableModel(DEFFERED_USER_NAME, new VarValue(username)));

        if (variables != null) {
            for (Map.Entry<String, VarValue> entry : variables.entrySet()) {
                VarValue value = entry.getValue();
                out.add(new WorkflowPersistModel.VariableModel(entry.getKey(), value));
            }
        }
        return out.toArray(new WorkflowPersistModel.VariableModel[out.size()]);
    }

    public void setVariables(WorkflowPersistModel.VariableModel[] variables) {
        this.variables = EwfWorkflowTools.readWorkflowVariablesFromModel(variables);

        // Removing the reserved entry keeps it out of `getVariablesAsMap`. `username` changes only
        // when the entry is present, and its value is cast to `String`.
        VarValue userVar = this.variables.remove(DEFFERED_USER_NAME);
        if (userVar != null) {
            username = (String) userVar.getValue();
        }
    }

    public Map<String, Map<String, VarValue>> getTaskVariablesAsMap() {
        return taskVariables;
    }

    /**
     * Flattens the nested map into one entry per task and variable pair, skipping null inner maps.
     * For example, {t1={x, y}} gives two entries, both with task key t1.
     */
    public WorkflowPersistModel.TaskVariableModel[] getTaskVariables() {
        List<WorkflowPersistModel.TaskVariableModel> out = new ArrayList<>();
        if (taskVariables != null) {
            for (Map.Entry<String, Map<String, VarValue>> entry : taskVariables.entrySet()) {
                Map<String, VarValue> map = entry.getValue();
                if (map != null) {
                    for (Map.Entry<String, VarValue> innerEntry : map.entrySet()) {
                        out.add(new WorkflowPersistModel.TaskVariableModel(entry.getKey(), innerEntry.getKey(), innerEntry.getValue()));
                    }
                }
            }
        }
        return out.toArray(new WorkflowPersistModel.TaskVariableModel[out.size()]);
    }

    public void setTaskVariables(WorkflowPersistModel.TaskVariableModel[] variables) {
        // Rebuilds the nested task-to-variables map from the flat array, mirroring
        // `getTaskVariables`.
        taskVariables = EwfWorkflowTools.readTaskVariablesFromModel(variables);
    }
}
