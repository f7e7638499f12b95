/*
 * Wraps one pluggable file operation and hands both validation and instance creation to it, so the
 * behaviour of this task is whatever operation the user selects.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.file.operations.IEwfFileOperationTask;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

@WorkflowTask(largeIcon = "icons/FileOperation.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfFileOperationTask")
public class EwfFileOperationTask implements IEwfTaskExecutableConfig {

    /**
     * The selected operation; it supplies both the checks and the runtime instance.
     */
    private IEwfFileOperationTask operation;

    /**
     * When no operation is set, nothing is delegated and no check is run here.
     */
    @Override
    public void validate(IValidationContext context, PathContext path) {
        if (operation != null) {
            operation.validate(context, path);
        }
    }

    /**
     * The returned executable is built by the operation itself; this class adds no behaviour of
     * its own at run time.
     */
    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return operation.createInstance(ctx);
    }

    /**
     * Operation to execute.
     */
    @Required
    @Expanded
    public IEwfFileOperationTask getOperation() {
        return operation;
    }

    public void setOperation(IEwfFileOperationTask operation) {
        this.operation = operation;
    }

}
