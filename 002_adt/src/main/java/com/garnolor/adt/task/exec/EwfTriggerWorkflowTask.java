/*
 * Starts another workflow through the workflow invocation service and either returns at once or
 * waits for that workflow to end. The outer class is the configured task: a target workflow ID
 * expression, name/expression parameter pairs and a synchronous flag. createInstance copies these
 * into EwfTriggerWorkflowTaskInstance, whose run opens a logger and calls triggerWorkflow. That
 * method evaluates the ID and parameters, starts the workflow, classifies the outcome with the
 * static startResult and stores the new instance ID in a task variable. In synchronous mode it
 * then blocks on a lock until a planner listener reports the end, and any failure comes back as a
 * TaskResult built from the exception.
 */
package com.garnolor.adt.task.exec;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.WorkflowInvocationInfo.WorkflowInvocationState;
import com.garnolor.adt.task.base.KeyValueMapping.Parameter;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowId;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task to call another workflow.
 */
@WorkflowTask(largeIcon = "icons/TriggerWorkflow.large.png",
        category = @WorkflowTaskCategory("wf.category.common"),
        needsServer = false)
@DisplayName("wf.label.EwfTriggerWorkflowTask")
public class EwfTriggerWorkflowTask implements IEwfTaskExecutableConfig {

    /**
     * Immutable pair of a readable start message and a flag saying whether the invocation counts
     * as started; startResult builds it and triggerWorkflow reads it.
     */
    static public class StartResult {
        private final String message;
        private final boolean success;

        public StartResult(String message, boolean success) {
            this.message = message;
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Name of the task variable that receives the instance ID of the triggered workflow;
     * triggerWorkflow sets it only after a successful start.
     */
    private final static String TRIGGERED_WF_ID = "TRIGGERED_WF_ID";
    private String workflowId;
    private Parameter[] parameters;
    private boolean synchronous;

    
    @Override
    public void validate(IValidationContext context, PathContext path) {
        
    }

    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    @WorkflowId
    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }


    @Expanded
    @DisplayPriority(priority = 10)
    public Parameter[] getParameters() {
        return parameters;
    }

    public void setParameters(Parameter[] parameters) {
        this.parameters = parameters;
    }

    /**
     * When true the task waits for the triggered workflow to end and fails unless it ended
     * FINISHED_OK; when false it returns as soon as the start is accepted or deferred.
     */
    @DisplayPriority(priority = 2)
    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        return new EwfTriggerWorkflowTaskInstance(this, ctx);
    }
    
    /**
     * Executable, actually executed by environment.
     */
    public static class EwfTriggerWorkflowTaskInstance implements IEwfTaskExecutable {

        private String wfId;
        private IEwfTaskExecutionContext context;
        private List<Parameter> parList = new ArrayList<Parameter>();
        /**
         * Final status written by the listener callbacks in synchronous mode; it is read only
         * after the wait loop has seen finished set.
         */
        private EwfExecutionStatus returnedState;
        private boolean synchronous;
        /**
         * Logger opened in run and kept here so triggerWorkflow can log through it; run's
         * try-with-resources closes it when run exits.
         */
        private CombinedLogger logger;

        /**
         * Basic constructor.
         *
         * @param config - config
         * @param taskContext - task context
         */
        private EwfTriggerWorkflowTaskInstance(EwfTriggerWorkflowTask config, IEwfTaskExecutionContext taskContext) {
            this.context = taskContext;
            this.wfId = config.getWorkflowId();
            // A null parameter array leaves parList empty, so the triggered workflow then gets an
            // empty parameter map.
            Parameter params[] = config.getParameters();
            if (params != null) {
                for (Parameter p: params) {
                    this.parList.add(p);
                }
            }
            this.synchronous = config.isSynchronous();
        }

        @Override
        public TaskResult run() throws Exception {
            // The combined logger is closed on every exit path; any exception from
            // triggerWorkflow, including a failed start or a bad final state, is logged as fatal
            // and returned as a failing TaskResult instead of propagating.
            try (CombinedLogger logger = EwfLogTools.createCombinedLoggers(context)) {
                this.logger = logger;
                
                TimeCounter tc = new TimeCounter();
                logger.info("starting...");

                triggerWorkflow();

                logger.info("Finished ok! (" + EwfLogTools.makeTimeSpentMsg(tc) + ")");
                return TaskResult.OK_RESULT;

            } catch (Exception e) {
                logger.fatal(e.getMessage());
                return new TaskResult(e);
            }
        }


        /**
         * Do triggering of workflow.
         *
         * @throws EwfRuntimeException
         */
        private void triggerWorkflow() throws EwfRuntimeException, InterruptedException {
            IWorkflowInvocationService iService = context.getService(IWorkflowInvocationService.class);
            // The invocation service is required; the assertion stops the task before any
            // parameter or workflow ID is evaluated.
            AssertUtil.assertNotNull(iService, "cannot locate workflow invocation service");

            // Parameters are evaluated once, here, before the workflow ID; later changes to the
            // expressions' inputs do not reach the triggered workflow.
            final Map<String, VarValue> parMap = createParameterMap();
            
            WorkflowInvocationInfo wInfo = null;
            
            // finished is a one-element array so the anonymous listener can set it; lock pairs the
            // listener's notifyAll with the wait further down.
            final boolean finished[] = new boolean[1];
            final Object lock = new Object();
            
            // The configured ID is a semi-expression; its resolved value is used both for the call
            // and in every message below.
            String workflowId = context.evaluateEwfSemiExpressionToString(wfId, false);

            if (synchronous) {
                // Only processorFinished and stopPerformed act: each records the final status and
                // sets finished before notifyAll, so the waiting thread sees both once it wakes.
                IEwfTaskPlannerListener listener = new IEwfTaskPlannerListener() {

                    @Override
                    public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable thr) {
                    }

                    @Override
                    public void processorStarted(IEwfExecutionState state) {
                    }

                    @Override
                    public void processorFinished(IEwfExecutionState state) {
                        finished[0] = true;
                        returnedState = state.getStatus();
                        
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void stopInitiated() {
                    }

                    @Override
                    public void stopPerformed(IEwfExecutionState state) {
                        finished[0] = true;
                        returnedState = state.getStatus();
                        
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void linkEvaluated(String workflowId, String linkId, EwfLinkEvaluation evaluation) {
                    }
                };
                
                // The listener is passed only in synchronous mode, so asynchronous runs get no
                // callbacks and nothing below waits for them.
                wInfo = iService.runWorkflow(workflowId, parMap, listener, context.getExecutionContext().getUserName());
            } else {
                wInfo = iService.runWorkflow(workflowId, parMap, null, context.getExecutionContext().getUserName());
            }

            // Example: a DEFERRED state gives success with the message 'sent to deferred queue',
            // so the log line reads "instance of 'X' with ID 'Y' was sent to deferred queue".
            StartResult startResult = startResult(wInfo, workflowId);
            String startupResultDesc = startResult.getMessage();

            if (startResult.isSuccess()) {
                StringBuilder sb = new StringBuilder();
                sb.append("instance of '")
                        .append(workflowId)
                        .append("' with ID '")
                        .append(wInfo.getWorkflowInstanceId())
                        .append("' was")
                        .append(" ")
                        .append(startupResultDesc);

                // The instance ID is stored before any waiting, so it is available even when the
                // triggered workflow later fails.
                context.setTaskVariable(TRIGGERED_WF_ID, new VarValue(wInfo.getWorkflowInstanceId()));
                logger.info(sb.toString());
                
                // Asynchronous mode ends the task here, once the start is accepted, without
                // knowing how the triggered workflow ends.
                if (!synchronous) {
                    return;
                }
                
                // The loop re-checks finished after each wake-up and skips waiting if the workflow
                // already ended before this point, since the listener sets the flag before
                // notifying.
                synchronized (lock) {
                    while (!finished[0]) {
                        lock.wait();
                    }
                }
                
                // FINISHED_OK completes the task normally; FINISHED_STOP and every other status
                // throw, so the calling task fails with a message naming which case occurred.
                if (returnedState.equals(EwfExecutionStatus.FINISHED_OK)) {
                    return;
                } else if (returnedState.equals(EwfExecutionStatus.FINISHED_STOP)) {
                    String msg = "Triggered workflow was stopped";
                    logger.fatal(msg);
                    throw new EwfRuntimeException(msg);
                } else {
                    String msg = "Triggered workflow finished wrong";
                    logger.fatal(msg);
                    throw new EwfRuntimeException(msg);
                }
                
            } else {

                // Any state other than STARTED or DEFERRED lands here and is logged and thrown
                // with the text built by startResult.
                logger.fatal(startupResultDesc);
                throw new EwfRuntimeException(startupResultDesc);

            }
        }

        /**
         * Gives map with parameters for trigger wf.
         *
         * @return Map<String, VarValue> - variables with parameters
         */
        private Map<String, VarValue> createParameterMap() {
            // Names are semi-expressions resolved to strings and values are full expressions; if
            // two names resolve to the same string, the later parameter replaces the earlier one.
            Map<String, VarValue> parMap = new HashMap<String, VarValue>();
            for (Parameter p : this.parList) {
                parMap.put(context.evaluateEwfSemiExpressionToString(p.getName(), false), context.evaluateExpression(p.getExpression()));
            }
            return parMap;
        }
    }

    /**
     * Gives short simple message from wfInfo to start result description.
     *
     * @param wInfo - info about invocation
     * @param wfId - id of wf
     * @return StartResult - object with result and message
     */
    static public StartResult startResult(WorkflowInvocationInfo wInfo, String wfId) {
        // STARTED and DEFERRED succeed; ERROR, INVALID and NOT_FOUND fail with a message prefixed
        // by the workflow ID; any other state fails with the raw state and no prefix. Example:
        // ERROR for 'w1' with explanation 'x' gives "ERROR running workflow 'w1' :x".
        if (WorkflowInvocationState.STARTED.equals(wInfo.getState())) {
            return new StartResult("started", true);
        } else if (WorkflowInvocationState.DEFERRED.equals(wInfo.getState())) {
            return new StartResult("sent to deferred queue", true);
        } else {
            String errMsg = "ERROR running workflow '" + wfId + "' ";
            if (WorkflowInvocationState.ERROR.equals(wInfo.getState())) {
                return new StartResult(errMsg + ":" + wInfo.getExplanation(), false);
            } else if (WorkflowInvocationState.INVALID.equals(wInfo.getState())) {
                return new StartResult(errMsg + ": workflow cannot be run since it is invalid", false);
            } else if (WorkflowInvocationState.NOT_FOUND.equals(wInfo.getState())) {
                return new StartResult(errMsg + ": workflow cannot be found", false);
            } else {
                return new StartResult("unknown invocation result: " + wInfo.getState(), false);
            }
        }
    }

}
