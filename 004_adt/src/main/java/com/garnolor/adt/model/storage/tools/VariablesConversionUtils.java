/*
 * Converts workflow and task variables between the persistence model's variable objects and the
 * storage beans, in both directions. Going to beans, each value is stored as its string form plus
 * the toString of its type. Going back, VarValue.fromSerialized rebuilds the value from that pair.
 * Element order is kept, and a null input array yields an empty array in both directions.
 */
package com.garnolor.adt.model.storage.tools;

import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.bean.TaskVariableBean;
import com.garnolor.adt.model.storage.bean.VariableBean;
import com.garnolor.adt.variables.VarValue;

import java.util.ArrayList;
import java.util.List;

public class VariablesConversionUtils {
    /**
     * Same as createVariableBean but also copies the owning task name into the bean's task field.
     */
    private static TaskVariableBean createTaskVariableBean(WorkflowPersistModel.TaskVariableModel var) {
        TaskVariableBean vb = new TaskVariableBean();
        vb.setName(var.getName());
        // The value's string form and its type name are stored as separate fields because
        // fromSerialized needs both to rebuild the value.
        vb.setValue(var.getValue().getStringValue(null));
        vb.setType(var.getValue().getType().toString());
        vb.setTask(var.getTaskName());
        return vb;
    }

    private static VariableBean createVariableBean(WorkflowPersistModel.VariableModel vm) {
        VariableBean vb = new VariableBean();
        vb.setName(vm.getName());
        vb.setValue(vm.getValue().getStringValue(null));
        vb.setType(vm.getValue().getType().toString());
        return vb;
    }

    /**
     * Null input gives an empty array rather than null, so callers can store the result directly.
     * Three models give three beans in the same order.
     */
    public static VariableBean[] variablesToBeans(WorkflowPersistModel.VariableModel[] varModels) {
        List<VariableBean> wfBeans = new ArrayList<VariableBean>();
        if (varModels != null) {
            for (WorkflowPersistModel.VariableModel vm : varModels) {
                wfBeans.add(createVariableBean(vm));
            }
        }

        return wfBeans.toArray(new VariableBean[wfBeans.size()]);
    }

    public static TaskVariableBean[] taskVariablesToBeans(WorkflowPersistModel.TaskVariableModel[] varModels) {
        List<TaskVariableBean> vBeans = new ArrayList<TaskVariableBean>();

        if (varModels != null) {
            for (WorkflowPersistModel.TaskVariableModel varModel : varModels) {
                vBeans.add(createTaskVariableBean(varModel));
            }
        }

        return vBeans.toArray(new TaskVariableBean[vBeans.size()]);
    }

    /**
     * Inverse of variablesToBeans. It checks for null first and returns a zero-length array, so
     * the loop below always runs on a real array.
     */
    public static WorkflowPersistModel.VariableModel[] beansToVariables(VariableBean[] beans) {
        if (beans == null) {
            return new WorkflowPersistModel.VariableModel[0];
        }
        List<WorkflowPersistModel.VariableModel> vars = new ArrayList<WorkflowPersistModel.VariableModel>();
        for (VariableBean vb : beans) {
            // The bean's type string is whatever type.toString() produced on the way out, so a
            // round trip depends on fromSerialized accepting that form.
            vars.add(new WorkflowPersistModel.VariableModel(vb.getName(), VarValue.fromSerialized(vb.getType(), vb.getValue())));
        }
        return vars.toArray(new WorkflowPersistModel.VariableModel[vars.size()]);
    }

    public static WorkflowPersistModel.TaskVariableModel[] beansToTaskVariables(TaskVariableBean[] beans) {
        if (beans == null) {
            return new WorkflowPersistModel.TaskVariableModel[0];
        }
        List<WorkflowPersistModel.TaskVariableModel> vars = new ArrayList<WorkflowPersistModel.TaskVariableModel>();
        for (TaskVariableBean vb : beans) {
            // Argument order is task, then name, then value, matching the TaskVariableModel
            // constructor.
            vars.add(new WorkflowPersistModel.TaskVariableModel(vb.getTask(), vb.getName(), VarValue.fromSerialized(vb.getType(), vb.getValue())));
        }
        return vars.toArray(new WorkflowPersistModel.TaskVariableModel[vars.size()]);
    }
}
