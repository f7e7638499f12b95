/*
 * Defines a workflow task that waits until resources matching a path mask appear or disappear,
 * chosen by waitFor. The instance overrides the init, testCondition and onFinish hooks of
 * WaitingTaskInstanceBase: init evaluates the file name expression into a mask, testCondition
 * compares whether any resource matches against the wanted mode, and onFinish has nothing to
 * release.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.task.base.WaitingTaskBase;
import com.garnolor.adt.task.base.WaitingTaskInstanceBase;
import com.garnolor.adt.tools.FileOperationUtils;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.IOException;

@WorkflowTask(largeIcon = "icons/WaitForFile.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfWaitForFileTask")
public class EwfWaitForFileTask extends WaitingTaskBase {

    public static enum FileApperMode {
        APPEAR,
        DISAPPEAR
    }

    private String fileName;
    /**
     * APPEAR is the default, so an unset waitFor means waiting for a matching resource to exist.
     */
    private FileApperMode waitFor = FileApperMode.APPEAR;

    @FileName(existing = false)
    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Required
    @DisplayPriority(priority = 2)
    public FileApperMode getWaitFor() {
        return waitFor;
    }

    public void setWaitFor(FileApperMode waitFor) {
        this.waitFor = waitFor;
    }

    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new WaitForFileTaskInstance(this, ctx);
    }

    protected static class WaitForFileTaskInstance extends WaitingTaskInstanceBase {

        protected final boolean waitForExist;

        private final String fileName;
        private String mask;

        protected WaitForFileTaskInstance(EwfWaitForFileTask config, IEwfTaskExecutionContext taskContext) {
            super(config, taskContext);

            // The mode is reduced to a boolean when the instance is built, so changing waitFor on
            // the config later does not affect this instance.
            waitForExist = FileApperMode.APPEAR == config.getWaitFor();
            fileName = config.getFileName();
        }

        @Override
        protected void init(IEwfTaskExecutionContext taskContext) throws EwfRuntimeException {
            // testCondition reads mask, which only this method sets, so init has to run before the
            // first check.
            mask = taskContext.evaluateEwfSemiExpressionToString(fileName, false);
        }

        @Override
        protected void onFinish() throws Exception { }
        
        @Override
        protected boolean testCondition() throws IOException, ResourcePathException  {
        	// One or more matching resources make exist true; an empty result makes it false.
        	final boolean exist = !FileOperationUtils.findResourcesByPathMask(mask, taskContext).isEmpty();

        	// True exactly when exist equals waitForExist: in DISAPPEAR mode waitForExist is
        	// false, so an empty match list returns true.
        	return (exist && waitForExist) || (!exist && !waitForExist);
        }
    }
}
