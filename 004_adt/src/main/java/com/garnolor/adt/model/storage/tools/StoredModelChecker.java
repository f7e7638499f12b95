package com.garnolor.adt.model.storage.tools;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.model.persistence.TaskPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowTaskPersistModel;

/**
 * Used to check a stored model and update states left as running.
 *
 */
public class StoredModelChecker {
    /**
     * Any task still RUNNING becomes UNKNOWN, and the whole run is marked FINISHED_FAILURE if a
     * task changed or the run itself was RUNNING. Returns true when the model was changed and
     * should be saved again.
     */
    public static boolean updateStoredModelStates(WorkflowPersistModel model) {
        WorkflowTaskPersistModel[] tasks = model.getTasks();
        boolean toUnknown = false;
        // A model with a null task array will throw here.
        for (TaskPersistModel tps : tasks) {
            EwfTaskStatus taskState = tps.getState();
            if (EwfTaskStatus.RUNNING.equals(taskState)) {
                // set state to UNKNOWN
                tps.setState(EwfTaskStatus.UNKNOWN);
                toUnknown = true;
            }
        }
        if (!toUnknown && !EwfExecutionStatus.RUNNING.equals(model.getState())) {
            // nothing to do
            return false;
        }

        // update execution state
        model.setState(EwfExecutionStatus.FINISHED_FAILURE);

        return true;
    }
}
