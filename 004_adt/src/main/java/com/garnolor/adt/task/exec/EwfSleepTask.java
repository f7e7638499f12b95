/*
 * Configures and runs a workflow task that blocks for a configurable number of milliseconds. The
 * config object keeps sleepTime as expression text, and createInstance hands it to an instance
 * whose constructor evaluates it once against the execution context, so the delay is fixed before
 * run starts. run records its own thread so that stop can interrupt the sleep, which turns it into
 * a failed result.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * <code>sleepTime</code> is expression returning the number of milliseconds to sleep for
 */
@WorkflowTask(largeIcon="icons/SleepTask.large.png", category=@WorkflowTaskCategory("wf.category.common"))
@DisplayName("wf.label.EwfSleepTask")
public class EwfSleepTask implements IEwfTaskExecutableConfig {

    /**
     * Expression text, not a number, evaluated once per instance: the default "1000" yields
     * Thread.sleep(1000), about one second.
     */
    private String sleepTime = "1000"; //default 1 second

    @Override
    public void validate(IValidationContext context, PathContext path) {
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfSleepTaskInstance(this, ctx);
    }

    @Required
    @WorkflowExpression(returnType=DataTypeEnum.INTEGER)
    @DisplayPriority(priority=10)
    public String getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(String sleepTime) { this.sleepTime = sleepTime; }
    

    private static final class EwfSleepTaskInstance implements IEwfStoppableTaskExecutable {

        private final IEwfTaskExecutionContext taskContext;
        private final int sleepTime;
        private Thread thread;

        private EwfSleepTaskInstance(EwfSleepTask config, IEwfTaskExecutionContext taskContext) {
            this.taskContext = taskContext;
            // If evaluation throws, it does so during createInstance, before run is ever called.
            sleepTime = taskContext.evaluateExpression(config.getSleepTime()).getIntValue(0);
        }

        public TaskResult run() throws EwfRuntimeException {
            // Saved so stop can interrupt this thread while it is inside Thread.sleep.
            thread = Thread.currentThread();
            final CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
            logger.info("Starting to sleep " + sleepTime + " ms.");
            final TimeCounter tc = new TimeCounter();
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt from stop ends the task with a failed result carrying the
                // InterruptedException, and the finish message is not logged.
                return new TaskResult(e);
            } finally {
                // Cleared on every exit path so a stop arriving after the sleep has ended does not
                // interrupt the worker thread.
                thread = null;
            }
            logger.info("Finished! (" +  EwfLogTools.makeTimeSpentMsg(tc) + ")");
            logger.close();
            return TaskResult.OK_RESULT;
        }

        @Override
        public void stop() {
            // Does nothing when run has not started or has already left the sleep, since thread is
            // null then.
            if (thread != null)
                thread.interrupt();
        }
    }
}
