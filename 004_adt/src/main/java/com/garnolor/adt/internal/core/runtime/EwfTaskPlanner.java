package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfExecutionState;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfLinkEvaluation;
import com.garnolor.adt.core.EwfLinkType;
import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.core.EwfTaskAcceptMode;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.core.IEwfLink;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.IEwfTaskState;
import com.garnolor.adt.expression.IEwfExpressionSupport;
import com.garnolor.adt.internal.core.model.EwfCompensationTaskElement;
import com.garnolor.adt.task.exec.EwfSynchronizerTask;
import com.garnolor.adt.variables.IEwfVariableSupport;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EwfTaskPlanner {
    private final Map<String, TaskState> taskInfos = new HashMap<String, TaskState>();
    private final Map<String, TaskState> compTasks = new HashMap<String, TaskState>();
    private final EwfTaskProcessor processor;
    private final IEwfTaskProcessorListener processorListener = new ProcessorTaskListener();
    private final EwfExecution execution;
    private final Set<String> starters = new HashSet<String>();
    private final Set<String> reevaluates = new HashSet<String>();
    private final Map<String, EwfTaskStatus> reEvalPreStates = new HashMap<String, EwfTaskStatus>();
    private EwfExecutionStatus executionStatus = EwfExecutionStatus.NOT_RUN;
    private volatile boolean stopping = false;
    private final ListenerCollection<IEwfTaskPlannerListener> listeners = new ListenerCollection<IEwfTaskPlannerListener>(
            IEwfTaskPlannerListener.class);
    private final IEwfTaskPlannerListener listenersProxy = listeners.getProxy();
    private IEwfExpressionSupport expressionSupport;
    private IEwfExecutionContext execContext;
    private static final EwfLinkType[] LINK_TYPES_NORMAL = new EwfLinkType[]{EwfLinkType.NORMAL};
    private static final EwfLinkType[] LINK_TYPES_ERROR = new EwfLinkType[]{EwfLinkType.ERROR};

    public EwfTaskPlanner(EwfExecution execution, IEwfExecutionContext execContext, ILogger logger)
    {
        this.execution = execution;
        this.execContext = execContext;
        this.expressionSupport = execContext.getService(IEwfExpressionSupport.class);
        AssertUtil.assertNotNull(expressionSupport, "cannot locate expression support");
        expressionSupport.registerService(EwfTaskPlanner.class, this);
        processor = new EwfTaskProcessor(execContext, execution.isForcedResume());
        initializeCompensationStates();
        processor.addProcessorListener(processorListener);

        if (logger != null) {
            processor.addProcessorListener(new EwfLogListener(logger));
        }
    }

    private void initializeCompensationStates()
    {
        IEwfTask[] tasks = execution.getWorkflow().getTasks();

        // no tasks to process
        if (tasks == null || tasks.length == 0) {
            return;
        }

        for (IEwfTask task: tasks) {
            IEwfTask[] cTasks = task.getCompensationTasks();
            if (cTasks == null || cTasks.length <= 0) {
                continue;
            }

            for (IEwfTask cTask: cTasks) {
                compTasks.put(cTask.getId(), new TaskState(cTask, EwfTaskStatus.NOT_RUN));
            }
        }
    }

    public IEwfExecution getExecution()
    {
        return execution;
    }

    /*
     * Recursively update states from given task to its children. Initialize them to WAITING state.
     */
    private void markStarterChain(IEwfTask task)
    {
        String taskId = task.getId();
        TaskState state = taskInfos.get(taskId);
        if (state == null) {
            taskInfos.put(taskId, new TaskState(task, EwfTaskStatus.WAITING));
        } else {
            if (state.status == EwfTaskStatus.WAITING) {
                return; // avoid recursion
            } else {
                state.status = EwfTaskStatus.WAITING;
            }
        }

        for (IEwfLink link: task.getAffected()) {
            markStarterChain(link.getTarget());
        }
    }

    /**
     * Tasks with no prerequisites become starters. Any task reached from a starter is WAITING;
     * every other task starts as NOT_RUN and is never run.
     */
    private void normalStatesSetup()
    {
        for (IEwfTask task: execution.getWorkflow().getTasks()) {
            String taskId = task.getId();
            TaskState state = taskInfos.get(taskId);

            // in case of loop, task already processed, visit only tasks not in state
            if (state == null) {
                IEwfLink[] prerequisites = task.getPrerequisities();
                if (prerequisites.length == 0) {
                    // we also immediately mark all affected as waiting chain
                    starters.add(task.getId());
                    markStarterChain(task);
                } else {
                    taskInfos.put(taskId, new TaskState(task, EwfTaskStatus.NOT_RUN));
                }
            }
        }
    }

    /**
     * Method to initialize the state of tasks for resume execution.
     */
    private void resumedStatesSetup(EwfResumeInfo info)
    {
        if (!info.isResumable()) {
            throw new IllegalStateException("Attempt to startup resume on non-resumable instance");
        }

        // prepare preevaluation states into more convenient structure
        for (Map.Entry<String, EwfTaskStatus> entry: info.getReEvalPreStates().entrySet()) {
            reEvalPreStates.put(entry.getKey(), entry.getValue());
        }

        // first create all initial states of tasks
        for (IEwfTask task: execution.getWorkflow().getTasks()) {
            String taskId = task.getId();
            taskInfos.put(taskId, new TaskState(task, EwfTaskStatus.NOT_RUN));
        }

        // build task states
        for (IEwfTask task: execution.getWorkflow().getTasks()) {
            String taskId = task.getId();
            TaskState state = taskInfos.get(taskId);
            // not run is just proxy - we actually do processing of the tasks in this category
            if (state.getStatus() != EwfTaskStatus.NOT_RUN) {
                continue;
            }

            // all forbidden tasks will stay with not run status.
            if (info.isInResumables(taskId)) {
                markStarterChain(task);
                starters.add(taskId);
            } else if (info.isInReevaluates(taskId)) {
                markStarterChain(task);
                reevaluates.add(taskId);
            }
        }
    }

    private void initialize(EwfResumeInfo info)
    {
        if (info == null) {
            normalStatesSetup();
        } else {
            resumedStatesSetup(info);
        }
    }

    /**
     * Create Tasks for initial execution. These are starter tasks (initialization nodes) and
     * reevaluated nodes with respect to the states of their predecessors.
     */
    private void scheduleInitialNodes()
    {
        if (stopping) {
            return;
        }

        ProcessTaskSet pts = new ProcessTaskSet(execContext);
        // add starters.
        for (String id: starters) {
            TaskState state = taskInfos.get(id);
            pts.push(state.getTask());
        }

        // process reevaluates according to their state.
        for (String id: reevaluates) {
            IEwfTask task = EwfWorkflowTools.findTaskById(id, execution.getWorkflow());
            processCheckTaskToQueueInsertion(task, pts);
        }

        // enqueue collected tasks for the processor
        processor.addToQueue(pts.toExecEntries());
    }

    private List<IEwfTask> collectCompensations(IEwfExecutionContext context, EwfResumeInfo resumeInfo)
    {
        List<IEwfTask> compList = new ArrayList<IEwfTask>();

        // when nothing to resume, no compensate has to be scheduled.
        if (resumeInfo == null || resumeInfo.getResumables().length <= 0) {
            return compList;
        }

        // collect all compensation tasks
        IEwfExecutionWorkflow wf = execution.getWorkflow();
        for (String taskId: resumeInfo.getResumables()) {
            IEwfTask task = EwfWorkflowTools.findTaskById(taskId, wf);
            IEwfTask[] compensations = task.getCompensationTasks();
            if (compensations == null || compensations.length <= 0) {
                continue;
            }

            // compensate all at once - processor will take care of them
            for (IEwfTask cTask: compensations) {
                compList.add(cTask);
            }
        }
        return compList;
    }

    public void start(EwfResumeInfo info)
    {
        initialize(info);
        // A stop that came before start never starts the processor, so the FINISHED_STOP report is
        // sent directly through the internal listener.
        if (stopping) {
            // if stop was pressed immediatelly report finished stop to listeners.
            processorListener.processorFinished(new EwfExecutionState(execContext.getInstanceId(),
                    EwfExecutionStatus.FINISHED_STOP, execContext));
        } else {
            List<IEwfTask> comps = collectCompensations(execContext, info);
            processor.start(comps);
        }
    }

    public void addListener(IEwfTaskPlannerListener listener)
    {
        listeners.addListener(listener);
    }

    public void removeListener(IEwfTaskPlannerListener listener)
    {
        listeners.removeListener(listener);
    }

    /**
     * Sync stop method.
     */
    public void stop()
    {
        stop(true);
    }

    public void stopAsync()
    {
        stop(false);
    }

    private void stop(boolean sync)
    {
        stopping = true;
        if (sync) {
            processor.stopSync(EwfExecutionStatus.FINISHED_STOP);
        } else {
            processor.stopAsync(EwfExecutionStatus.FINISHED_STOP);
        }
    }

    /**
     * A copy is returned so that callers never see later changes. Compensation states are returned
     * live, not copied.
     */
    public synchronized IEwfTaskState getTaskState(IEwfTask task)
    {
        TaskState ts = taskInfos.get(task.getId());
        if (ts == null) {
            // also try to look up compensation tasks.
            if (task instanceof EwfCompensationTaskElement) {
                return compTasks.get(task.getId());
            }
            return null;
        } else {
            return ts.createCopy();
        }
    }

    /**
     * Return state of task corresponding to the given task id. All states are stored with a mapping
     * of their states, so there is quick access. In case of null parameter, returns null.
     */
    public IEwfTaskState getTaskStateById(String taskId) {
        // test task id
        taskId = StringUtil.trimToNull(taskId);
        if (taskId == null) {
            return null;
        }

        // find task
        IEwfTask task = EwfWorkflowTools.findTaskById(taskId, execution.getWorkflow());

        if (task == null) { // not found
            return null;
        }

        return getTaskState(task);
    }

    public IEwfTaskState[] getTaskStates()
    {
        IEwfTaskState[] out = new IEwfTaskState[taskInfos.size()];
        int i = 0;
        for (TaskState state: taskInfos.values()) {
            out[i++] = state.createCopy();
        }
        return out;
    }

    private boolean isRegularWorkflowTask(String id)
    {
        return taskInfos.containsKey(id);
    }

    private boolean isCompensationTask(String id)
    {
        return compTasks.containsKey(id);
    }

    /**
     * Every known ID must belong to taskInfos or compTasks; an unknown ID throws. Listeners are
     * notified while the planner lock is held.
     */
    private synchronized void updateTaskStateInfo(String id, EwfTaskStatus status, Throwable t)
    {
        TaskState si = null;
        if (isRegularWorkflowTask(id)) {
            si = taskInfos.get(id);
        } else if (isCompensationTask(id)) {
            si = compTasks.get(id);
        } else {
            throw new IllegalStateException("Illegal task ID '" + id + "'");
        }


        si.updateState(status);
        listenersProxy.taskStateChanged(execContext.getWorkflowId(), execContext.getInstanceId(), id, status, t);
    }

    private boolean evaluateLinkCondition(IEwfLink link)
    {
        String sCondition = link.getCondition();
        if (sCondition == null) {
            return true;
        }

        IGeneralExpression expr;
        try {
            expr = expressionSupport.compile(sCondition, RuntimeDataType.NULL);
        } catch (ExpressionConfigException e) {
            // The compile cause is not chained, so the original message of the exception is lost
            // here.
            throw new IllegalStateException("Failed to compiler exception in planner");
        }

        IGeneralExpression.IGeneralExpressionInstance instance = expr.createInstance(expressionSupport.getExpressionExecutionContext());
		IEwfVariableSupport varSupport = execContext.getService(IEwfVariableSupport.class);
        // A null result counts as false, so a condition that yields no value rejects the link.
        Boolean b = (Boolean)instance.evaluate(new IObject[]{varSupport.createEvalObject()}, null);
        return b != null && b.booleanValue();
    }

    /**
     * Return true in case, that cannot be modified in flow anymore.
     */
    private boolean isAlreadyProcessedState(EwfTaskStatus status)
    {
        return status == EwfTaskStatus.FINISHED_OK ||
                status == EwfTaskStatus.FINISHED_FAILURE ||
                status == EwfTaskStatus.SKIPPED ||
                status == EwfTaskStatus.SKIPPED_FAILURE;
    }

    /**
     * This merges skip reasons across incoming links. The first reason seen wins, except that
     * SKIPPED is upgraded to SKIPPED_FAILURE; for example, a SKIPPED link then a SKIPPED_FAILURE
     * link gives SKIPPED_FAILURE.
     */
    private EwfTaskStatus computePropagateStatus(EwfTaskStatus currentStatus, EwfTaskStatus taskStatus)
    {
        if (currentStatus == null) {
            return taskStatus;
        }

        // SKIPPED_FAILURE is more significant in the state hierarchy.
        if (currentStatus == EwfTaskStatus.SKIPPED && taskStatus == EwfTaskStatus.SKIPPED_FAILURE) {
            return taskStatus;
        } else {
            return currentStatus;
        }
    }

    /**
     * Determine, how task shall procces according to its mode of acceptions of input prerequisition tasks.
     * In case not accepted, mark all consequent tasks except of the error routed as forbidden.
     * @param task processed task.
     * @param pushSet Set of tasks suitable to be queued.
     * @param allLinksValid true in case all links to the task are valid.
     * @param validLinksCount number of valid links to the task.
     */
    private void processByTaskMode(IEwfTask task, ProcessTaskSet pushSet, EwfTaskStatus failureState,
                                                          boolean allLinksValid, int validLinksCount)
    {
        // ALL_VALID needs every incoming link accepted; AT_LEAST_ONE needs one. For example, one
        // accepted link and one rejected link runs an AT_LEAST_ONE task but skips an ALL_VALID
        // one.
        if (EwfTaskAcceptMode.ALL_VALID == task.getAcceptMode() && allLinksValid ||
                EwfTaskAcceptMode.AT_LEAST_ONE == task.getAcceptMode() && validLinksCount > 0) {
            pushSet.push(task);
        } else {
                    // mark state and propagate the rejected state to the children.
            updateTaskStateInfo(task.getId(), failureState, null);
            // we only propagate failure on other links than error - process failure in case that task failed.
            propagateFailState(task, pushSet, failureState, LINK_TYPES_NORMAL);

            // for the error links we affect them by SKIP state, because this is error handling.
            propagateFailState(task, pushSet, EwfTaskStatus.SKIPPED, LINK_TYPES_ERROR);
        }
    }

    /**
     * Check the status of a task and add it to processor queue in case it is OK.
     * @param task the task to process.
     * @param pushSet the set of tasks, into which eligible tasks will be pushed.
     */
    private void processCheckTaskToQueueInsertion(IEwfTask task, ProcessTaskSet pushSet)
    {
        // Only tasks marked WAITING by markStarterChain are eligible; a task already queued,
        // finished or skipped is left alone, so reaching it again through another parent is
        // harmless.
        EwfTaskStatus status = taskInfos.get(task.getId()).status;
        // test to check, whether we are consistent. There shall be WAITING state always.
        if (status != EwfTaskStatus.WAITING) {
            return;
        }

        // check the input links from tasks to determine, whether task shall be elligible for execution.
        boolean allLinksValid = true;
        List<IEwfLink> validLinks = new ArrayList<IEwfLink>();
        EwfTaskStatus propagateStatus = null;
        for (IEwfLink link: task.getPrerequisities()) {
            String id = link.getSource().getId();
            EwfTaskStatus preStatus = taskInfos.get(id).status;

            // check, whether the status was prevailed by the reevaluation pre-state
            // it shall prevail only when i re-evaluate the task.
            if (reEvalPreStates.containsKey(id)) {
                preStatus = reEvalPreStates.get(id);
            }
            // we cannot do anything, if some of the prerequisiities of task is not processed yet.
            // we will get back to the task, when some of its ancestors gets processed.
            if (!isAlreadyProcessedState(preStatus) && !EwfTaskStatus.NOT_RUN.equals(preStatus)) {
                return;
            }

            boolean linkConditionPassed = evaluateLinkCondition(link);
            EwfLinkEvaluation linkEval = null;
            // A NOT_RUN predecessor is treated like FINISHED_OK, so its NORMAL links can be
            // accepted.
            if (EwfTaskStatus.FINISHED_OK.equals(preStatus) || EwfTaskStatus.NOT_RUN.equals(preStatus)) {
                if (link.getType() == EwfLinkType.NORMAL && linkConditionPassed) {
                    validLinks.add(link);
                    linkEval = EwfLinkEvaluation.ACCEPTED;
                } else {
                    linkEval = EwfLinkEvaluation.REJECTED;
                    allLinksValid = false;
                    propagateStatus = computePropagateStatus(propagateStatus, EwfTaskStatus.SKIPPED);
                }
            } else {
                // A failed predecessor enables only ERROR links whose condition passes; any other
                // link from it marks the target with SKIPPED_FAILURE.
                if (preStatus == EwfTaskStatus.FINISHED_FAILURE) {
                    if (link.getType() == EwfLinkType.ERROR && linkConditionPassed) {
                            validLinks.add(link);
                            linkEval = EwfLinkEvaluation.ACCEPTED;
                    } else {
                        allLinksValid = false;
                        // this is failure state
                        linkEval = EwfLinkEvaluation.SKIPPED_FAILURE;
                        propagateStatus = computePropagateStatus(propagateStatus, EwfTaskStatus.SKIPPED_FAILURE);
                    }
                } else {
                    // The predecessor was SKIPPED or SKIPPED_FAILURE, so the skip is carried on.
                    // SKIPPED_FAILURE outranks SKIPPED in computePropagateStatus.
                    allLinksValid = false;
                    // parent was skipped, so skip current state too
                    propagateStatus = computePropagateStatus(propagateStatus, preStatus);
                    if (EwfTaskStatus.SKIPPED.equals(propagateStatus)) {
                        linkEval = EwfLinkEvaluation.SKIPPED;
                    } else {
                        linkEval = EwfLinkEvaluation.SKIPPED_FAILURE;
                    }
                }
            }
            listenersProxy.linkEvaluated(link.getSource().getId(), link.getTarget().getId(),
                    linkEval);
        }

        // determine the right behavior
        processByTaskMode(task, pushSet, propagateStatus, allLinksValid, validLinks.size());
    }

    private boolean isInFollowLinks(EwfLinkType type, EwfLinkType[] types)
    {
        // without type spec always follow.
        if (types == null) {
            return true;
        }

        // no set of links types cannot match
        if (types.length == 0) {
            return false;
        }

        for (EwfLinkType t: types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Propagate failure to consequent nodes according to the links they use and apply afters states.
     * @param task current task that failed.
     * @param pushSet set part of the drain model.
     * @param state state to be applied to affected nodes
     * @param followLinks links, for which the failure state is propagated.
     */
    private void propagateFailState(IEwfTask task, ProcessTaskSet pushSet, EwfTaskStatus state,
                                                                    EwfLinkType[] followLinks)
    {
        for (IEwfLink link: task.getAffected()) {
            // let give respect to skip on error links
            if (isInFollowLinks(link.getType(), followLinks)) {
                IEwfTask affTask = link.getTarget();
                // we push also all other nodes for check, because their other incoming constraints may fail.
                processCheckTaskToQueueInsertion(affTask, pushSet);
            }
        }
    }

    /**
     * Propagate to affected tasks in normal and error state.
     */
    private void processAffected(IEwfTask task, ProcessTaskSet pushSet)
    {
        // push rest of tasks
        for (IEwfLink link: task.getAffected()) {
            IEwfTask nextTask = link.getTarget();
            // push (mark) any node that possibly can be run.
            processCheckTaskToQueueInsertion(nextTask, pushSet);
        }
    }

    /**
     * @param finishedId id of finished process
     */
    private synchronized void updateStates(String finishedId)
    {
        EwfTaskStatus status = null;

        status = taskInfos.get(finishedId).status;

        IEwfTask task = EwfWorkflowTools.findTaskById(finishedId, execution.getWorkflow());
        ProcessTaskSet pushSet = new ProcessTaskSet(execContext);


        if (status == EwfTaskStatus.FINISHED_FAILURE) {
            if (execution.getWorkflow().continueOnFailure())  {
                // in case state FAILURE, continue and skip all children except of error links (as they are used for error handling).
                propagateFailState(task, pushSet, EwfTaskStatus.SKIPPED_FAILURE, LINK_TYPES_NORMAL);

                // push rest of tasks
                processAffected(task, pushSet);

            } else {
                // Setting stopping first makes later reschedule calls do nothing while the running
                // tasks wind down.
                stopping = true;

                // in this case immediatelly try to stop all currently running processes.
                processor.stopAsync(EwfExecutionStatus.FINISHED_FAILURE);
            }
        } else if (status == EwfTaskStatus.FINISHED_OK) {
            // in case of OK state, finish, but close brancehs linked with error edges.
            propagateFailState(task, pushSet, EwfTaskStatus.SKIPPED, LINK_TYPES_ERROR);
            processAffected(task, pushSet);
        } else {
            // still running or waiting - this shall not happen .. 
            throw new IllegalStateException("Task in unexpected state: " + status);
        }

        processor.addToQueue(pushSet.toExecEntries());
    }

    /**
     * Check, whether some tasks are pending for processing (waiting or queued) and inform
     * processor, if all were processed.
     */
    private synchronized void checkPendingTasks()
    {
        for (Iterator iter = taskInfos.values().iterator(); iter.hasNext(); ) {
            TaskState ss = (TaskState)iter.next();
            if (ss.status == EwfTaskStatus.WAITING ||
                ss.status == EwfTaskStatus.IN_QUEUE) {
                    return;
                }
        }

        // we never get here, when there are still some tasks remaining
        processor.end();
    }

    /**
     * After a run that did not finish OK, tasks still marked RUNNING have no known outcome, so
     * they are reported as UNKNOWN.
     */
    private synchronized void updateRunningToUknownState()
    {
        for (TaskState ss: taskInfos.values()) {
            if (ss.status == EwfTaskStatus.RUNNING) {
                ss.status = EwfTaskStatus.UNKNOWN;
            }
        }
    }

    /**
     * Update status of finished task
     */
    private synchronized void reschedule(String finishedId)
    {
        // rescheduling applies on finished regular task only
        if (!isRegularWorkflowTask(finishedId)) {
            return;
        }

        // when all is stopped, do nothing
        if (!stopping) {
            // first: update the state of all affected tasks.
            updateStates(finishedId);
            // check tasks, if they are already finished
            checkPendingTasks();
        }
    }

    public EwfExecutionStatus getStatus()
    {
        return executionStatus;
    }

    private class ProcessorTaskListener implements IEwfTaskProcessorListener
    {
        private void taskFailed(String id, Throwable t)
        {
            updateTaskStateInfo(id, EwfTaskStatus.FINISHED_FAILURE, t);
            reschedule(id);
        }

        private void taskFinished(String id)
        {
            updateTaskStateInfo(id, EwfTaskStatus.FINISHED_OK, null);
            reschedule(id);
        }

        private void taskInQueue(String id)
        {
            updateTaskStateInfo(id, EwfTaskStatus.IN_QUEUE, null);
        }

        private void taskStarted(String id)
        {
            updateTaskStateInfo(id, EwfTaskStatus.RUNNING, null);
        }

        public void processorStarted(IEwfExecutionState state)
        {
            executionStatus = state.getStatus();
            listenersProxy.processorStarted(state);
            scheduleInitialNodes();
        }

        public void processorFinished(IEwfExecutionState status)
        {
            executionStatus = status.getStatus();
            processor.removeProcessorListener(this);
            if (status.getStatus() != EwfExecutionStatus.FINISHED_OK) {
                updateRunningToUknownState();
            }
            listenersProxy.processorFinished(new EwfExecutionState(execContext.getInstanceId(), status.getStatus(), execContext));
        }

        public void stopPerformed(IEwfExecutionState status) {
            executionStatus = status.getStatus();
            listenersProxy.stopPerformed(new EwfExecutionState(execContext.getInstanceId(), status.getStatus(), execContext));
        }

        public void stopInitiated() {
            executionStatus = EwfExecutionStatus.STOPPING;
            listenersProxy.stopInitiated();
        }

        /**
         * Only the queue, run and finish transitions are tracked; any other status from the
         * processor is ignored.
         */
        public void taskStateChanged(String workflowId, String instanceId, String taskId, EwfTaskStatus newState, Throwable t)
        {
            switch (newState) {
            case IN_QUEUE:
                taskInQueue(taskId);
                break;
            case RUNNING:
                taskStarted(taskId);
                break;
            case FINISHED_OK:
                taskFinished(taskId);
                break;
            case FINISHED_FAILURE:
                taskFailed(taskId, t);
                break;
            }
        }

    }

    /**
     * This set acts as the structure, where the task instances prepared for processor are stored.
     */
    public static class ProcessTaskSet {
        /**
         * Keyed by task ID, so a task pushed twice in one pass is queued only once.
         */
        private Map<String, IEwfTask> entries = new HashMap<String, IEwfTask>();
        private IEwfExecutionContext execContext;

        public ProcessTaskSet(IEwfExecutionContext execContext) {
            this.execContext = execContext;
        }

        public void push(IEwfTask task)
        {
            entries.put(task.getId(), task);
        }

        public Collection<EwfTaskProcessor.ExecEntry> toExecEntries()
        {
            List<EwfTaskProcessor.ExecEntry> list = new ArrayList<EwfTaskProcessor.ExecEntry>();
            for (IEwfTask task: entries.values()) {
                IEwfTaskExecutionContext taskContext = new EwfTaskExecutionContext(execContext, task.getId());
                list.add(new EwfTaskProcessor.ExecEntry(task, getInstance(task).createInstance(taskContext)));
            }
            return list;
        }

        private IEwfTaskExecutableConfig getInstance(IEwfTask aTask)
        {
            // A bypassed task is replaced by an EwfSynchronizerTask, so it still takes part in
            // link evaluation without running its own executable.
            if (aTask.isBypassed()) {
                return createEmptyTask();
            }
            return aTask.getExecutable();
        }

        private static IEwfTaskExecutableConfig createEmptyTask()
        {
            return new EwfSynchronizerTask();
        }
    }

    private static class TaskState implements IEwfTaskState {
        private IEwfTask task;
        private EwfTaskStatus status;
        private Date startedAt;
        private Date stoppedAt;

        public TaskState(IEwfTask task, EwfTaskStatus status, Date startedAt, Date stoppedAt)
        {
            this.task = task;
            this.status = status;
            this.startedAt = startedAt;
            this.stoppedAt = stoppedAt;
        }

        public TaskState(IEwfTask task, EwfTaskStatus status) {
            this(task, status, null, null);
        }

        /*
         * Update state and possibly time of start and end of execution.
         */
        public void updateState(EwfTaskStatus status) {
            // startedAt is set on RUNNING and stoppedAt only on FINISHED_OK or FINISHED_FAILURE,
            // so skipped tasks keep null times.
            if (EwfTaskStatus.RUNNING.equals(status)) {
                startedAt = new Date();
            } else if (EwfTaskStatus.FINISHED_OK.equals(status) || EwfTaskStatus.FINISHED_FAILURE.equals(status)) {
                stoppedAt = new Date();
            }
            this.status = status;
        }

        public EwfTaskStatus getStatus()
        {
            return status;
        }

        public IEwfTask getTask()
        {
            return task;
        }

        public TaskState createCopy()
        {
            return new TaskState(task, status, startedAt, stoppedAt);
        }

        public Date getStartedAt()
        {
            return startedAt;
        }

        public Date getStoppedAt()
        {
            return stoppedAt;
        }
    }

}
