/*
 * Configures a single-path operation that runs as an EwfExistFileOperation instance. The bean
 * stores only the source path and builds that instance with the path and false.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

public class EwfNotExistFileOperation implements IEwfFileOperationTask {
    private String sourceFile;

    @FileName(existing = false)
    @DisplayPriority(priority = 2)
    @WorkflowExpression(semiExpression = true)
    @Required
    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {

    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // The path is passed exactly as configured, not evaluated here as the move, zip and unzip
        // instances do in their constructors. Any evaluation is left to the receiving instance.
        return new EwfExistFileOperation.EwfExistFileOperationInstance(ctx, sourceFile, false);
    }
}
