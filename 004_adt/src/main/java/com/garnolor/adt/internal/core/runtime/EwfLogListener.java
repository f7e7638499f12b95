/*
 * Writes workflow lifecycle events to the given logger at info level. Each event goes through a
 * sub-logger named from the workflow id and instance id, so one run's messages group together.
 * Task state changes, processor start and processor finish are logged, and the two stop callbacks
 * do nothing.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

/**
 * Listener that logs events thru common logging of EWF engine
 */
public class EwfLogListener implements IEwfTaskProcessorListener {

    private final ILogger logger;

    /**
     * Creates new instance that logs to logger
     * @param logger target logger
     */
    public EwfLogListener(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t) {
        // newState must not be null, because name() is called on it directly.
        final String message = new StringBuilder("Workflow task ").append(taskId).append(" changed state: ").append(newState.name()).toString();
        final String subLoggerName = EwfLogTools.createWorkflowLogName(workflowId, instanceId);

        // A throwable is attached when one is given, but the entry stays at info level either way.
        if (t == null) {
            logger.createSubLogger(subLoggerName).info(message);
        } else {
            logger.createSubLogger(subLoggerName).info(message, t);
        }
    }

    @Override
    public void processorStarted(IEwfExecutionState state) {
        final String message = "Workflow started executing.";
        final String subLoggerName = EwfLogTools.createWorkflowLogName(state.getWorkflowId(), state.getInstanceId());

        logger.createSubLogger(subLoggerName).info(message);
    }

    @Override
    public void processorFinished(IEwfExecutionState state) {
        // getStatus() is appended as an object, so its string form appears, or the text null if it
        // returns null.
        final StringBuilder message = new StringBuilder("Workflow finished with state ").append(state.getStatus()).append(".");
        final String subLoggerName = EwfLogTools.createWorkflowLogName(state.getWorkflowId(), state.getInstanceId());

        logger.createSubLogger(subLoggerName).info(message.toString());
    }

    @Override
    public void stopInitiated() {

    }

    @Override
    public void stopPerformed(IEwfExecutionState state) {

    }

    /**
     * Returns logger
     * @return logger
     */
    public ILogger getLogger() {
        return logger;
    }
}
