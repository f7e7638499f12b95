/*
 * Reads and writes the whole persisted state of one workflow instance, spread over the instance
 * row and child tables for tasks, compensation tasks, task-local variables and link evaluations.
 * loadModel builds a WorkflowPersistModel once through ensureModel and caches it, so later calls
 * return that same object. store works on a copy of the given model and writes only the parts
 * flagged as changed. Each part goes through findOrCreate and then an update by key column, and is
 * marked clean afterwards. Child-row keys are strings made by makeKey from the instance id and the
 * item's names. store, remove and the first load synchronize on the provider object; markResumed
 * does not.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.model.persistence.LinkEvaluationModel;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowTaskPersistModel;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.model.storage.tools.VariablesSerializationUtils;
import com.garnolor.adt.persistence.EwfTableAccessor;
import com.garnolor.adt.persistence.EwfTableRow;
import com.garnolor.adt.runtime.state.storage.DbStateStorageProvider;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.xrdm.dblayer.persistence.IRdmTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Persistence layer for workflow executions.
 */
public class DbStateStorage implements IStateStorage {

    private final DbStateStorageProvider provider;
    private final String instanceId;
    private final String workflowId;
    /**
     * Only returned by getTimestamp; no read or write in this class uses it.
     */
    private final long stateTimestamp;
    /**
     * Cached model. It is null until ensureModel runs and is not reloaded after that, including
     * when the instance row was missing.
     */
    private WorkflowPersistModel storageModel;

    public DbStateStorage(String workflowId, String instanceId, DbStateStorageProvider provider, long stateTimestamp) {
        this.provider = provider;
        this.workflowId = workflowId;
        this.instanceId = instanceId;
        this.stateTimestamp = stateTimestamp;
    }

    public DbStateStorage(EwfTableRow instanceRow, DbStateStorageProvider provider, long stateTimestamp) {
        // The workflow id comes from the instance row's "wf_name" column, and the instance id
        // comes from EwfDbInstancesTable.getId.
        this((String)instanceRow.getValue("wf_name"), EwfDbInstancesTable.getId(instanceRow), provider, stateTimestamp);
    }

    @Override
    public String getId() {
        return instanceId;
    }

    @Override
    public String getWorkflowId() {
        return workflowId;
    }

    /**
     * Maps one compensation row to a TaskPersistModel; the result column must hold an
     * EwfTaskStatus constant name, as setupRow and storeCompTasks write it.
     */
    private TaskPersistModel loadCompensationRow(EwfTableRow row) {
        TaskPersistModel tpm = new TaskPersistModel();
        tpm.setId((String)row.getValue(EwfDbCompTasksTable.CTASK_COL_TASK_NAME));
        tpm.setState(EwfTaskStatus.valueOf((String)row.getValue(EwfDbCompTasksTable.CTASK_COL_RES_STATE)));
        tpm.setStarted((Date)row.getValue(EwfDbCompTasksTable.CTASK_COL_STARTED));
        tpm.setStopped((Date)row.getValue(EwfDbCompTasksTable.CTASK_COL_FINISHED));
        tpm.setException((String)row.getValue(EwfDbCompTasksTable.CTASK_COL_EXCEPTION));
        return tpm;
    }

    /**
     * Loads every task row of this instance. For each one it runs a second query for the
     * compensation rows whose parent task is that task's name, so a load issues one extra query
     * per task.
     */
    private void loadTasksToModel(
        WorkflowPersistModel model,
        EwfDbTasksTable tasksTable,
        EwfDbCompTasksTable compTasks
    ) {
        final List<WorkflowTaskPersistModel> tasks = new ArrayList<>();

        // This opens its own transaction on the tasks accessor, separate from the transaction
        // ensureModel passes to the other loaders.
        tasksTable.accessor.runInTransaction(t -> {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("inst_id", instanceId);
            List<EwfTableRow> taskRows = tasksTable.accessor.find(attrs, null, null, null, t);

            taskRows.forEach(row -> {
                WorkflowTaskPersistModel task = new WorkflowTaskPersistModel();
                String taskId = (String)row.getValue("task_name");
                task.setId(taskId);
                task.setStarted((Date)row.getValue("started"));
                task.setStopped((Date)row.getValue("finished"));
                task.setState(EwfTaskStatus.valueOf((String)row.getValue("result")));
                task.setException((String)row.getValue("task_exc"));

                tasks.add(task);

                Map<String, Object> compTasksAttrs = new HashMap<>();
                compTasksAttrs.put(EwfDbCompTasksTable.CTASK_COL_INST_ID, instanceId);
                compTasksAttrs.put(EwfDbCompTasksTable.CTASK_COL_PARENT_TASK, taskId);
                final List<TaskPersistModel>  compTaskModels = new ArrayList<>();
                final List<EwfTableRow> compTasksRows = compTasks.accessor.find(compTasksAttrs, null, null, null, t);
                compTasksRows.forEach(compTaskRow -> compTaskModels.add(loadCompensationRow(compTaskRow)));
                task.setCompensationStates(compTaskModels.toArray(new TaskPersistModel[] {}));
            });

            return false;
        });
        // The task list is filled inside the lambda and set on the model only after the
        // transaction returns.
        WorkflowTaskPersistModel[] arrStates = tasks.toArray(new WorkflowTaskPersistModel[] {});
        model.setTasks(arrStates);
    }

    private WorkflowPersistModel.TaskVariableModel loadTaskVariable(EwfTableRow tr) {
        return new WorkflowPersistModel.TaskVariableModel(
                (String)tr.getValue("task_name"),
                (String)tr.getValue("var_name"),
                (String)tr.getValue("var_value"));
    }

    /**
     * Collects the variables in a HashSet, so entries that are equal under the variable model's
     * equals collapse into one and the order of rows is not kept.
     */
    private void loadLocalVars(WorkflowPersistModel model, EwfDbLocVarTable table, IRdmTransaction t) {
        Set<WorkflowPersistModel.TaskVariableModel> vars = new HashSet<>();

        List<EwfTableRow> rows = findVarsForInstance(model.getId(), table.accessor, t);
        rows.forEach(row -> vars.add(loadTaskVariable(row)));
        model.setTaskVariables(vars.toArray(new WorkflowPersistModel.TaskVariableModel[] {} ));
    }

    private List<EwfTableRow> findLinkEvaluations(String id, EwfTableAccessor acc, IRdmTransaction t) {
        Map<String, Object> params = new HashMap<>();
        params.put("inst_id", id);
        return acc.find(params, null, null, null, t);
    }

    private LinkEvaluationModel loadLinkEvaluationModel(EwfTableRow row) {
        String from = (String)row.getValue("task_from");
        String to = (String)row.getValue("task_to");
        EwfLinkEvaluation state = EwfLinkEvaluation.valueOf((String)row.getValue("state"));
        return new LinkEvaluationModel(from, to, state);
    }

    /**
     * Link evaluations also go through a HashSet, so their array order does not follow the row
     * order.
     */
    private void loadLinkEvals(WorkflowPersistModel model, EwfDbLinkEvalTable lnkevalTable, IRdmTransaction t) {
        Set<LinkEvaluationModel> links = new HashSet<>();

        List<EwfTableRow> evalRows = this.findLinkEvaluations(model.getId(), lnkevalTable.getAccessor(), t);
        evalRows.forEach(row -> links.add(loadLinkEvaluationModel(row)));
        model.setLinkEvaluations(links.toArray(new LinkEvaluationModel[] {} ));
    }

    /**
     * Returns the first row matching all given column values, or creates a row carrying those
     * values. Because the generated key is among the values, a later update by that key hits this
     * row.
     */
    private EwfTableRow findOrCreate(IRdmTransaction transaction, EwfTableAccessor accessor, Map<String, Object> values) {
        List<EwfTableRow> rows = accessor.find(values, null, null, null, transaction);
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0);
        }
        return accessor.create(values, transaction);
    }

    private List<EwfTableRow> findVarsForInstance(String instId, EwfTableAccessor acc, IRdmTransaction t) {
        return acc.find(Collections.singletonMap("inst_id", instId), null, null, null, t);
    }

    /**
     * Writes only variables flagged as changed. Each row key joins instance, task and variable
     * name; for example instance "i1", task "t1" and variable "x" give "i1_t1_x".
     */
    private void storeLocalVars(IRdmTransaction t, EwfDbLocVarTable accVars, WorkflowPersistModel model) {
        if (model.getTaskVariables() == null || model.getTaskVariables().length == 0) {
            return;
        }

        for (WorkflowPersistModel.TaskVariableModel var : model.getTaskVariables()) {
            if (var.isChanged()) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", makeKey(model.getId(), var.getTaskName(), var.getName()));
                map.put("inst_id", model.getId());
                map.put("task_name", var.getTaskName());
                map.put("var_name", var.getName());

                EwfTableRow tr = findOrCreate(t, accVars.getAccessor(), map);
                tr.setValue("inst_id", model.getId());
                tr.setValue("task_name", var.getTaskName());
                tr.setValue("var_name", var.getName());
                tr.setValue("var_value", var.getSerializedValue());
                var.markClean();
                accVars.getAccessor().update(tr, "id", t);
            }
        }
    }

    /**
     * Returns at once when a model is cached. Otherwise, while holding the provider lock, it reads
     * the instance row by primary key and builds the model from the row and all child tables.
     */
    void ensureModel() {
        if (this.storageModel != null) {
            return;
        }
        synchronized (provider) {
            WorkflowPersistModel model = new WorkflowPersistModel();
            model.setId(this.instanceId);

            provider.runInTransaction(t -> {
                EwfTableRow row = provider.instanceTable().findByPk(instanceId);
                // A missing instance row is cached as a model marked removed, so later calls
                // return it without querying again.
                if (row == null) {
                    model.markRemoved();
                    this.storageModel = model;
                    return false;
                }

                model.setStarted((Date) row.getValue("started"));
                model.setStopped((Date) row.getValue("finished"));
                model.setState(EwfExecutionStatus.valueOf((String) row.getValue("state")));
                model.setFinalState((Boolean) row.getValue("final_state"));
                model.setWfTimestamp((Date) row.getValue("wf_last_modified"));
                model.setWorkflowId((String) row.getValue("wf_name"));

                final List<WorkflowPersistModel.VariableModel> varModels = VariablesSerializationUtils.blobToVariables(
                        (byte[]) row.getValue("wf_run_vars"));
                model.setWfVariables(varModels.toArray(new WorkflowPersistModel.VariableModel[0]));

                model.setResumedId((String) row.getValue("resumed_id"));
                Boolean forced = (Boolean) row.getValue("forced_resume");
                // A null forced_resume column is read as false, and config_changed below is
                // treated the same way.
                model.setForcedResume(forced != null ? forced : false);
                model.setHostName((String) row.getValue("host_name"));
                model.setHostAddress((String) row.getValue("host_address"));
                model.setHostPort((Integer) row.getValue("host_port"));

                Boolean configChanged = (Boolean) row.getValue("config_changed");
                model.setConfigChanged(Optional.ofNullable(configChanged).orElse(Boolean.FALSE));

                // Tasks load in their own transaction, while local variables and link evaluations
                // share this transaction t.
                loadTasksToModel(model, provider.tasksTable(), provider.compTasksTable());
                loadLocalVars(model, provider.locVarTable(), t);
                loadLinkEvals(model, provider.linkEvaluationTable(), t);
                // Clearing every change flag after the load means a following store writes only
                // what is modified afterwards.
                model.markAllClean();
                this.storageModel = model;
                return false;
            });
        }
    }

    /**
     * Callers get the cached object itself, so changes one caller makes are visible to every other
     * holder of this storage.
     */
    @Override
    public WorkflowPersistModel loadModel() {
        this.ensureModel();
        return storageModel;
    }

    /**
     * Stores the task status as its enum name, which loadTasksToModel turns back with
     * EwfTaskStatus.valueOf.
     */
    private static void setupRow(EwfTableRow row, TaskPersistModel model, String instanceId) {

        row.setValue("started", model.getStarted());
        row.setValue("finished", model.getStopped());
        row.setValue("task_name", model.getId());
        row.setValue("inst_id", instanceId);
        row.setValue("result", model.getState().name());
        row.setValue("task_exc", model.getException());
    }

    /**
     * Joins the parts with "_"; for example ("i1", "t1") gives "i1_t1".
     */
    private String makeKey(String... parts) {
        return StringUtil.join(parts, "_");
    }

    /**
     * Writes changed compensation states under the key instance_parent_task. For example instance
     * "i1", parent "t1" and compensation "c1" give "i1_t1_c1". A null array writes nothing.
     */
    private void storeCompTasks(
        IRdmTransaction t,
        EwfDbCompTasksTable compTasksTable,
        TaskPersistModel[] comps,
        String instanceId,
        String parentTaskId
    ) {
        if (comps == null) {
            return;
        }

        for (TaskPersistModel tpm : comps) {
            if (!tpm.isChanged()) {
                continue;
            }

            Map<String, Object> map = new HashMap<>();
            map.put(EwfDbCompTasksTable.CTASK_PK_COL, makeKey(instanceId, parentTaskId, tpm.getId()));
            map.put(EwfDbCompTasksTable.CTASK_COL_INST_ID, instanceId);
            map.put(EwfDbCompTasksTable.CTASK_COL_PARENT_TASK, parentTaskId);
            map.put(EwfDbCompTasksTable.CTASK_COL_TASK_NAME, tpm.getId());

            EwfTableRow row = findOrCreate(t, compTasksTable.getAccessor(), map);

            row.setValue(EwfDbCompTasksTable.CTASK_COL_TASK_NAME, tpm.getId());
            row.setValue(EwfDbCompTasksTable.CTASK_COL_INST_ID, instanceId);
            row.setValue(EwfDbCompTasksTable.CTASK_COL_PARENT_TASK, parentTaskId);
            row.setValue(EwfDbCompTasksTable.CTASK_COL_STARTED, tpm.getStarted());
            row.setValue(EwfDbCompTasksTable.CTASK_COL_FINISHED, tpm.getStopped());
            row.setValue(EwfDbCompTasksTable.CTASK_COL_RES_STATE, tpm.getState().name());
            row.setValue(EwfDbCompTasksTable.CTASK_COL_EXCEPTION, tpm.getException());
            tpm.markClean();
            compTasksTable.getAccessor().update(row, EwfDbCompTasksTable.CTASK_PK_COL, t);
        }
    }

    /**
     * Writes changed link evaluations under the key instance_from_to, with the state stored as its
     * enum name to match loadLinkEvaluationModel.
     */
    private void storeLinkEvaluations(IRdmTransaction t, WorkflowPersistModel model) {
        final EwfTableAccessor acc = provider.linkEvaluationTable().getAccessor();
        final LinkEvaluationModel[] links = model.getLinkEvaluations();
        if (links == null) {
            return;
        }
        for (LinkEvaluationModel lem : links) {
            if (!lem.isChanged()) {
                continue;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("id", makeKey(model.getId(), lem.getFrom(), lem.getTo()));
            map.put("task_from", lem.getFrom());
            map.put("task_to", lem.getTo());
            map.put("inst_id", model.getId());

            EwfTableRow row = findOrCreate(t, acc, map);
            row.setValue("task_from", lem.getFrom());
            row.setValue("inst_id", model.getId());
            row.setValue("task_to", lem.getTo());
            row.setValue("state", lem.getState().name());
            lem.markClean();
            acc.update(row, "id", t);
        }
    }

    @Override
    public void store(WorkflowPersistModel wpm) {
        // The rest of the method reads and clears change flags on this copy, not on the object
        // passed in.
        WorkflowPersistModel model = wpm.makeCopy();
        synchronized (provider) {
            provider.runInTransaction(t -> {
                EwfTableAccessor acc = provider.instanceTable().getAccessor();
                // The instance row is rewritten only when the model's own flag is set. Tasks and
                // the other child data are still checked one by one below.
                if (model.isChanged()) {
                    EwfTableRow tr = findOrCreate(t, acc, Collections.singletonMap("id", model.getId()));

                    tr.setValue("id", model.getId());

                    tr.setValue("started", model.getStarted());
                    tr.setValue("finished", model.getStopped());
                    tr.setValue("state", model.getState().name());
                    tr.setValue("final_state", model.getFinalState());
                    tr.setValue("wf_name", model.getWorkflowId());
                    tr.setValue("resumed_id", model.getResumedId());
                    tr.setValue("forced_resume", model.isForcedResume());
                    tr.setValue("wf_last_modified", model.getWfTimestamp());

                    byte[] data = VariablesSerializationUtils.variablesToBlob(model.getWfVariables());
                    tr.setValue("wf_run_vars", data);
                    // wf_run_lm gets the current time on each instance-row write, while
                    // wf_last_modified comes from the model.
                    tr.setValue("wf_run_lm", new Date());
                    tr.setValue("host_name", model.getHostName());
                    tr.setValue("host_address", model.getHostAddress());
                    tr.setValue("host_port", model.getHostPort());
                    // The user name column is derived from the workflow variables through
                    // EwfWorkflowTools.
                    tr.setValue("user_name", EwfWorkflowTools.getUserName(model.getWfVariables()));
                    tr.setValue("config_changed", model.isConfigChanged());

                    model.markClean();
                    acc.update(tr, "id", t);
                }

                EwfTableAccessor accTask = provider.tasksTable().getAccessor();
                EwfDbCompTasksTable compTasksTable = provider.compTasksTable();
                for (WorkflowTaskPersistModel state : model.getTasks()) {
                    if (state.isChanged()) {
                        // A task row key is instance id and task id joined, for example "i1_t1".
                        String taskId = makeKey(model.getId(), state.getId());
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", taskId);
                        EwfTableRow tr = findOrCreate(t, accTask, map);
                        setupRow(tr, state, model.getId());
                        provider.tasksTable().getAccessor().update(tr, "id", t);

                    }
                    // Compensation states are checked even when the parent task is unchanged,
                    // because each one carries its own change flag.
                    storeCompTasks(t, compTasksTable, state.getCompensationStates(), model.getId(), state.getId());
                    state.markClean();
                }

                storeLocalVars(t, provider.locVarTable(), model);

                storeLinkEvaluations(t, model);
                return true;
            });
        }
    }

    /**
     * Deletes the task, compensation, local-variable and link-evaluation rows by instance id, then
     * the instance row by primary key, all in one transaction. It holds both this object's lock
     * and the provider lock.
     */
    @Override
    public synchronized void remove() {
        synchronized (provider) {
            provider.runInTransaction(tr -> {
                provider.tasksTable().delete(Collections.singletonMap("inst_id", instanceId), tr);
                provider.compTasksTable().delete(Collections.singletonMap(EwfDbCompTasksTable.CTASK_COL_INST_ID, instanceId), tr);
                provider.locVarTable().delete(Collections.singletonMap("inst_id", instanceId), tr);
                provider.linkEvaluationTable().delete(Collections.singletonMap("inst_id", instanceId), tr);
                provider.instanceTable().deleteByPk(instanceId, tr);
                return true;
            });
        }
    }

    /**
     * Always reports valid and checks no table.
     */
    @Override
    public synchronized boolean isValid() {
        return true;
    }

    public long getTimestamp() {
        return stateTimestamp;
    }

    /**
     * Sets only the instance row's state column to RESUMED and updates it by the table's
     * primary-key column. The cached storageModel keeps its old state.
     */
    @Override
    public void markResumed() {
        provider.runInTransaction(t -> {
            EwfTableRow row = provider.instanceTable().findByPk(instanceId);
            row.setValue(
                "state",
                EwfExecutionStatus.RESUMED.name()
            );
            provider.instanceTable().getAccessor().update(
                row,
                provider.instanceTable().getPkColumnName(),
                t
            );
            return true;
        });
    }
}
