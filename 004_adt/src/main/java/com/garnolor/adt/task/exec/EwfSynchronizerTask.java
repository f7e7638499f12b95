/*
 * Defines a workflow task that does no work of its own: run only logs a start message, the elapsed
 * time and a finish message, then reports success. It carries no configuration, so validate has
 * nothing to check and createInstance just binds the execution context.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Synchronization point of a workflow; the task itself only logs its start and finish.
 */
@WorkflowTask(largeIcon = "icons/SynchronizerTask.large.png", category = @WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfSynchronizerTask")
public class EwfSynchronizerTask implements IEwfTaskExecutableConfig {

    
    @Override
    public void validate(IValidationContext context, PathContext path) {
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfSynchronizerTaskInstance(ctx);
    }


    private static final class EwfSynchronizerTaskInstance implements IEwfTaskExecutable {

        private IEwfTaskExecutionContext taskContext;
        private CombinedLogger logger;

        private EwfSynchronizerTaskInstance(IEwfTaskExecutionContext taskContext) {
            this.taskContext = taskContext;
        }

        /**
         * Nothing happens between creating the TimeCounter and the finish message, so the reported
         * time covers only the interval between the two log calls.
         */
        public TaskResult run() throws EwfRuntimeException {
            logger = EwfLogTools.createCombinedLoggers(taskContext);
            logger.info("Starting...");
            final TimeCounter tc = new TimeCounter();
           
            logger.info("Finished! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
            // Closes the loggers created at the start of run; each call to run creates a fresh
            // set.
            logger.close();
            return TaskResult.OK_RESULT;
        }

    }
}
