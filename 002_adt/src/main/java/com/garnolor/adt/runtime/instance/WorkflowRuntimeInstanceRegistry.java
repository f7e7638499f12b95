/*
 * Tracks workflow executions for one server component: running jobs are held in a synchronized
 * in-memory map keyed by instance id, and stored or finished instances are looked up through the
 * component's state storage provider. Launching and resuming both go through internalWorkflowRun.
 * Under the registry lock it either queues the request on the deferred queue when the workflow's
 * multiplicity limit is reached, or creates a storage, execution and job and then runs the
 * execution on its own thread. A per-execution planner listener releases callers waiting for
 * startup and, on finish, failure or stop, removes the job and calls checkDeferred so queued runs
 * of the same workflow can start. dispose clears the running flag, stops RUNNING executions and
 * disposes the storage provider.
 */
package com.garnolor.adt.runtime.instance;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfResumeInfo;
import com.garnolor.adt.core.IEwfExecution;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfExecutionState;
import com.garnolor.adt.core.IEwfExecutionWorkflow;
import com.garnolor.adt.internal.core.runtime.EwfExecution;
import com.garnolor.adt.internal.core.runtime.EwfExecutionContext;
import com.garnolor.adt.internal.core.runtime.EwfTaskPlannerListenerAdapter;
import com.garnolor.adt.internal.core.runtime.EwfWorkflowTools;
import com.garnolor.adt.internal.core.runtime.IEwfTaskPlannerListener;
import com.garnolor.adt.model.persistence.BaseWorkflowInstancePersister;
import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.storage.IStateStorage;
import com.garnolor.adt.model.workflow.WorkflowEntry;
import com.garnolor.adt.persistence.EwfColumnType;
import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;
import com.garnolor.adt.runtime.WorkflowInvocationInfo;
import com.garnolor.adt.runtime.instance.persist.ServerWorkflowInstancePersister;
import com.garnolor.adt.runtime.instance.persist.StoredEwfExecution;
import com.garnolor.adt.runtime.state.storage.DeferredWorkflowModel;
import com.garnolor.adt.runtime.state.storage.IStateStorageProvider;
import com.garnolor.adt.runtime.state.storage.WorkflowFilterDefinition;
import com.garnolor.adt.runtime.state.storage.db.EwfDbInstancesTable;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.adt.web.WorkflowServerComponentInstance;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class WorkflowRuntimeInstanceRegistry {

    /**
     * Statuses a stored instance must have to be deleted during history trimming. RUNNING and
     * STOPPING are absent, so live instances are kept. RESUMED is included because
     * resumeWorkflowInstance marks the old record resumed and the run continues under a newly
     * created storage.
     */
    private static final Set<EwfExecutionStatus> STATES_TO_REMOVE = new HashSet<EwfExecutionStatus>(Arrays.asList(EwfExecutionStatus.FINISHED_OK, EwfExecutionStatus.FINISHED_FAILURE, EwfExecutionStatus.FINISHED_STOP, EwfExecutionStatus.RESUMED));

    private final IStateStorageProvider stateStorageProvider;    
    /**
     * Maps a storage id to its live job. Entries are added in internalWorkflowRun and removed in
     * workflowInstanceFinished. The map is synchronized because dispose, status queries and the
     * active-instance lists read it without holding the registry monitor.
     */
    private final Map<String, WorkflowInstanceJob> activeExecutions = Collections.synchronizedMap(new HashMap<String, WorkflowInstanceJob>());

    private final WorkflowServerComponentInstance component;
    /**
     * Maximum stored instances per workflow. Integer.MAX_VALUE turns history trimming off.
     */
    private final int historyLimit;
    /**
     * Volatile because dispose clears it without a lock, while launch paths and checkDeferred read
     * it from other threads.
     */
    private volatile boolean running = true;
                  

    public WorkflowRuntimeInstanceRegistry(WorkflowServerComponentInstance component) {
        super();
        this.component = component;
        this.stateStorageProvider = component.getStateStorageProvider();        
        historyLimit = EwfWorkflowTools.resolveStateHistoryLimit(stateStorageProvider.maxHistoryLimit());
    }

    /**
     * Builds a lightweight handle from the stored workflow and instance ids, or returns null when
     * the provider has no storage for the id.
     */
    public synchronized EwfWorkflowRuntimeInstance getInstance(String id) {
        IStateStorage stateStorage = stateStorageProvider.findStorage(id);
        return stateStorage != null ? new EwfWorkflowRuntimeInstance(stateStorage.getWorkflowId(), stateStorage.getId()) : null; 
    }

    /**
     * A live job's execution is preferred. Otherwise the persisted model is wrapped in a
     * StoredEwfExecution, and the method returns null when no storage exists.
     */
    public synchronized IEwfExecution getInstanceExecution(EwfWorkflowRuntimeInstance instance) {
        WorkflowInstanceJob activeJob = activeExecutions.get(instance.getInstanceId());
        if (activeJob != null)
            return activeJob.execution;
        
        IStateStorage storage = stateStorageProvider.findStorage(instance.getInstanceId());
        WorkflowEntry we = component.getWorkflowEntry(instance.getWorkflowId(), false);
        return storage != null ? new StoredEwfExecution(we, storage.loadModel(), component.getEnvironment()) : null;
    }
        
    /**
     * Filters on the workflow id plus the given statuses, converted to their stored column values,
     * and lets the provider count the matches.
     */
    public synchronized long getInstancesOfWorkflowInStateCount(String id, Set<EwfExecutionStatus> states) {
        List<EwfCondition> conditions = new ArrayList<>();
        conditions.add(new EwfCondition(EwfColumnType.WORKFLOW_ID, id, false));
        conditions.add(new EwfCondition(EwfColumnType.INSTANCE_STATE, EwfDbInstancesTable.statesToSqlValues(states), false));
        return stateStorageProvider.countInstances(conditions);
    }

    /**
     * Uses the same two conditions as the count, adds ordering and paging, and hands each matching
     * storage to the visitor.
     */
    public synchronized void getInstancesOfWorkflowInStates(Consumer<IStateStorage> visitor, String id, Set<EwfExecutionStatus> states, EwfOrderDefinition order, EwfPaging paging) {
        List<EwfCondition> conditions = new ArrayList<>();
        conditions.add(new EwfCondition(EwfColumnType.WORKFLOW_ID, id, false));
        conditions.add(new EwfCondition(EwfColumnType.INSTANCE_STATE, EwfDbInstancesTable.statesToSqlValues(states), false));
        stateStorageProvider.visitStorages(visitor, new WorkflowFilterDefinition(conditions, order, paging));
    }

    /**
     * RESUMED counts as active here, so an instance that was already resumed cannot be resumed
     * again.
     */
    private boolean isActiveStatus(EwfExecutionStatus status) {
        return status == EwfExecutionStatus.RESUMED || status == EwfExecutionStatus.RUNNING || status == EwfExecutionStatus.STOPPING;
    }

    /**
     * Loads the persisted model, refuses active statuses, rebuilds workflow and task variables,
     * and computes the resumable task ids against the current workflow definition. The old storage
     * is marked resumed before the new run starts, so it stays marked even when that run is
     * deferred.
     */
    public WorkflowInvocationInfo resumeWorkflowInstance(String workflowInstance, String username, boolean waitForStartup, boolean forcedResume) throws IOException {
        checkRegistryRunning();
        
        IStateStorage storage = stateStorageProvider.findStorage(workflowInstance);
        WorkflowPersistModel model = storage.loadModel();
        EwfExecutionStatus executionState = model.getState();
        if (isActiveStatus(executionState))
            throw new IllegalStateException("Illegal execution type, resuming is not possible");

        Map<String, VarValue> variables = EwfWorkflowTools.readWorkflowVariablesFromModel(model.getWfVariables());
        Map<String, Map<String, VarValue>> taskVariables = EwfWorkflowTools.readTaskVariablesFromModel(model.getTaskVariables());

        EwfResumeInfo resumeInfo = EwfWorkflowTools.findResumableTaskIds(model, component.getWorkflowEntry(storage.getWorkflowId(), false).getWorkflow());
        storage.markResumed();
        // The forced flag is only ever set here, never cleared.
        if (forcedResume)
            resumeInfo.setForcedResume(true);

        return internalWorkflowRun(component.getWorkflowEntry(storage.getWorkflowId(), false), username, variables, taskVariables, resumeInfo, 
                waitForStartup, null, null);
    }

    /**
     * An entry without a workflow definition returns false, so internalWorkflowRun defers it. A
     * multiplicity of zero or less means unlimited. For example, with multiplicity 2 and two live
     * jobs of the same workflow, 2 < 2 is false and the request is deferred.
     */
    private boolean passesMultiplicityConstraint(WorkflowEntry we) {
        int multiplicity = 0;
    	if (we.getWorkflow() != null) {
    	    multiplicity = we.getWorkflow().getMultiplicity(); 
    	} else
    		return false;
    	
    	if (multiplicity <= 0)
    		return true;
    	
    	// Compares workflow objects by identity, so jobs whose execution holds a different
    	// workflow object are not counted.
    	long active = activeExecutions.values().stream().filter(job -> job.execution.getWorkflow() == we.getWorkflow()).count();
    	return  active < multiplicity;
    }

    private void checkRegistryRunning() {
        if (!running)
            throw new IllegalStateException("Registry was disposed");
    }

    public WorkflowInvocationInfo launchWorkflow(final WorkflowEntry we, String username, Map<String, VarValue> variables, boolean waitForStartup, final IEwfTaskPlannerListener plannerListener) {
        checkRegistryRunning();
        return internalWorkflowRun(we, username, variables, null, null, waitForStartup, null, plannerListener);
    }

    /**
     * Shared by launch, resume and deferred runs. externalId is non-null only for deferred runs,
     * where it carries the instance id already returned in the DEFERRED result. The multiplicity
     * check, the storage creation and the map insertion all happen under the registry lock.
     * Because of this, two concurrent launches cannot both take the last free slot.
     */
    private WorkflowInvocationInfo internalWorkflowRun(final WorkflowEntry we, String username, Map<String, VarValue> variables, Map<String, Map<String, VarValue>> taskVars, EwfResumeInfo info, 
            boolean waitForStartup, String externalId, IEwfTaskPlannerListener plannerListener) {
    	// A one-element array lets the lambdas below use the execution that is assigned inside the
    	// synchronized block.
    	final EwfExecution[] execution = new EwfExecution[1];        
    	final WorkflowInstanceJob rtJob;
    	synchronized (this) {
    		// When the limit is reached, the request is stored as a deferred model and the caller
    		// gets that model's id with state DEFERRED. An IOException yields state ERROR with its
    		// message and no id.
    		if (!passesMultiplicityConstraint(we)) {
    		    try {
                    DeferredWorkflowModel model = new DeferredWorkflowModel(we, username, variables, taskVars, info, plannerListener);
                    component.getDeferredWorkflowQueue().push(model);
                    return new WorkflowInvocationInfo(model.getWorkflowInstanceId(), WorkflowInvocationInfo.WorkflowInvocationState.DEFERRED);
                } catch (IOException e) {
                    return new WorkflowInvocationInfo(null, WorkflowInvocationInfo.WorkflowInvocationState.ERROR, e.getMessage());
                } 
            }
    		
    		// The storage is created first; its id serves as the execution id, the map key and the
    		// returned instance id.
    		IStateStorage storage = stateStorageProvider.createStorageFor(we.getId(), externalId);
    		String executionId = storage.getId();
    		IEwfExecutionWorkflow wf = we.getWorkflow();
    		IEwfExecutionContext execContext = new EwfExecutionContext(executionId, we.getId(), username, component.getEnvironment(), variables, taskVars, we.getWorkflow().getFinalStateCondition(), component.getLogger());
    		BaseWorkflowInstancePersister persister = new ServerWorkflowInstancePersister(storage, info != null ? info.getResumedId() : null, we, component.getLogger(), component.getHostInfo());
    		execution[0] = new EwfExecution(wf, we.getId(), info, execContext, persister, component.getLogger(), component.getHostInfo());
    		rtJob = new WorkflowInstanceJob(new EwfWorkflowRuntimeInstance(we.getId(), executionId), execution[0]);        
    		// Inserting while still holding the lock makes the new job visible to the next
    		// multiplicity check.
    		activeExecutions.put(executionId, rtJob);
        }
        
        // History trimming runs on a separate thread and is skipped entirely when history is
        // unlimited.
        if (historyLimit != Integer.MAX_VALUE)
            new Thread(() -> assureSpaceForStateStorage(we)).start();
        
        // The registry listener is attached before the thread starts, so startup and finish events
        // cannot be missed.
        final RegistryPlannerListenerImpl listener = RegistryPlannerListenerImpl.register(rtJob.instance, execution[0], this);
        // Listeners are notified on start, and on finish even if run throws. Any throwable marks
        // the registry listener failed, which wakes waiters and removes the job. The throwable is
        // then rethrown to end the thread.
        Runnable r = () -> {
            try {
                component.locateSafeListenersProxy().onInstanceStart(execution[0]);
                try {
                    execution[0].run();
                } finally {
                    component.locateSafeListenersProxy().onInstanceFinish(execution[0]);
                }
            } catch(Throwable t) {
                listener.executionFailed(t);
                throw t;
            }
        };


        // The caller's own listener is attached after the registry's listener but still before the
        // thread starts.
        if (plannerListener != null)
            execution[0].addPlannerListener(plannerListener);

        Thread t = new Thread(r);
        // One step below the creating thread's priority, but never below 1. For example, priority
        // 5 becomes 4, and priority 1 stays 1.
        t.setPriority(Math.max(1, t.getPriority() - 1));
        t.start();

        // Blocks until the processor has started or the execution has failed.
        if (waitForStartup)
            waitForStartup(listener);

        return new WorkflowInvocationInfo(rtJob.instance.getInstanceId(), WorkflowInvocationInfo.WorkflowInvocationState.STARTED);
    }

    /**
     * Waits on the listener's monitor, the same one markStartedOrFailed notifies. The loop
     * re-checks the flag after every wakeup, and interruptions are ignored, so the wait resumes.
     */
    private void waitForStartup(RegistryPlannerListenerImpl listener) {
        synchronized (listener) {
            while (!listener.isStartedOrFailed())
                try {
                    listener.wait();
                } catch (InterruptedException e) {}
        }
    }

    /**
     * Unknown ids and non-EwfExecution jobs are ignored. The stop is requested asynchronously, and
     * the job stays in the map until the listener reports the stop.
     */
    public synchronized void stopWorkflowInstance(String workflowInstanceId) {        
        WorkflowInstanceJob instance = activeExecutions.get(workflowInstanceId);
        if (instance != null && instance.execution instanceof EwfExecution)
            ((EwfExecution) instance.execution).stopAsync();
    }    
    
    /**
     * Drops queued entries that are outdated against the current workflow entries, then starts
     * queued runs of this workflow while a slot is free. Each started run adds a job to the map,
     * so the loop ends when the limit is reached or the queue has nothing left for this workflow.
     */
    public synchronized void checkDeferred(WorkflowEntry we) {	    
	    if (!running)
	        return;
	    
        DeferredWorkflowQueue dQueue =  component.getDeferredWorkflowQueue();

        dQueue.removeOutdated(component.getWorkflowEntries(false));

        while (passesMultiplicityConstraint(we)) {
            DeferredWorkflowModel bean = dQueue.shift(we.getId());
            if (bean == null) {
                break;
            }
            runDeferredWorkflow(we, bean);
        }
    }

    public void checkRunDeferred() {
        for (WorkflowEntry we: component.getWorkflowEntries(true))
            checkDeferred(we);
    }

	/**
	 * Rebuilds the launch arguments from the persisted deferred model. The model's instance id is
	 * passed as externalId and its planner listener is reattached. The call waits for startup.
	 */
	private void runDeferredWorkflow(WorkflowEntry we, DeferredWorkflowModel model) {
        Map<String, VarValue> varMap = model.getVariablesAsMap();
        Map<String, Map<String, VarValue>> taskVars = model.getTaskVariablesAsMap();
		EwfResumeInfo resInfo = model.restoreResumeInfo();
		internalWorkflowRun(we, model.getUsername(), varMap, taskVars, resInfo, true, model.getWorkflowInstanceId(), model.getPlannerListener());
    }

    /**
     * A folder that cannot be deleted is only logged at info level; the instance removal still
     * counts as done.
     */
    private void removeExecutionResources(String execId) {
      String resFolderName = EwfExecutionContext.makeExecutionResFolderName(execId);
      File resFolder = component.getEnvironment().resolveResourceFile(resFolderName);
      
      if (resFolder.exists() && !FsUtil.deleteDir(resFolder)) {
          component.getLogger().info("Cannot remove resources directory '" + resFolder.getAbsolutePath() + "'");                    
      }            
    }  
    
    /**
     * Refreshes workflow sources, then scans every storage with an empty filter. It collects the
     * workflow ids whose storage is invalid or whose workflow entry or definition is missing. The
     * set means each id is marked as config-changed once, however many instances it has. Initial
     * states are corrected afterwards, and the elapsed time is logged at debug level.
     */
    public synchronized void synchronizeStoredInstances() {
        component.syncWorkflowSources();
        
        ILogger logger = component.getLogger();
        debug(logger, "sync stored instances");
        long checkPoint = System.currentTimeMillis();
        
        //check invalid workflow instances        
        final Set<String> workflowIdsConfigChanged = new HashSet<>();
        
        stateStorageProvider.visitStorages(storage -> {
            if (!storage.isValid()) {
                workflowIdsConfigChanged.add(storage.getWorkflowId());
            } else {
                WorkflowEntry wfEntry = component.getWorkflowEntry(storage.getWorkflowId(), false);
                if (wfEntry == null || wfEntry.getWorkflow() == null)
                    workflowIdsConfigChanged.add(storage.getWorkflowId());
            }
           }, WorkflowFilterDefinition.EMPTY
        );
        
        workflowIdsConfigChanged.forEach(workflowId -> markConfigChanged(workflowId));
        stateStorageProvider.correctInitialStates();
        
        debug(logger, "sync stored instances took: " + (System.currentTimeMillis() - checkPoint) + "ms");
    }

    public synchronized void markConfigChanged(String workflowId) {
        stateStorageProvider.markConfigChanged(workflowId);
    }

    /**
     * The flag is cleared first so new launches and deferred checks are refused. Only RUNNING
     * executions are stopped. They are collected before stopping, which keeps the scan apart from
     * the map removals that stopping may trigger through the listener. A failing stop is logged
     * and does not prevent the others or the provider disposal.
     */
    public void dispose() {
        running = false;
        List<IEwfExecution> running = new ArrayList<IEwfExecution>();
        for (WorkflowInstanceJob instance: activeExecutions.values()) {
            IEwfExecution execution = instance.execution;
            if (execution != null && EwfExecutionStatus.RUNNING.equals(execution.getStatus()))
                running.add(instance.execution);
        }

        for (IEwfExecution instance: running) {
            try {
                instance.stop();
            } catch (Throwable t) {
                component.getLogger().warn("problem stopping running wf instance '" + instance.getContext().getInstanceId(), t);
            }
        }

        stateStorageProvider.dispose();
    }

    /**
     * Once the stored count reaches the limit, it removes count - limit + 1 instances with a
     * removable status, ordered by the finished column. For example, count 105 with limit 100
     * gives a page of 6. The count includes the storage just created for the new run. Fewer may be
     * removed if not enough finished instances exist. The nested count call re-enters the same
     * monitor.
     */
    private void assureSpaceForStateStorage(WorkflowEntry we) {
       final String wfId = we.getId();
       synchronized (this) {            
            long count = getInstancesOfWorkflowInStateCount(wfId, EwfExecutionStatus.allStates());
            if (count < historyLimit)
                return;
            
            final List<IStateStorage> toBeRemoved = new ArrayList<>();        
            stateStorageProvider.visitStorages(toBeRemoved::add, 
                    new WorkflowFilterDefinition(
                    Arrays.asList(new EwfCondition(EwfColumnType.WORKFLOW_ID, wfId, false), 
                          new EwfCondition(EwfColumnType.INSTANCE_STATE, EwfDbInstancesTable.statesToSqlValues(STATES_TO_REMOVE), false)), 
                    new EwfOrderDefinition(EwfColumnType.FINISHED, false), 
                    new EwfPaging(0, (int)(count - historyLimit + 1))) 
            );

            // Each storage record is removed before its resource folder. An IOException is logged
            // and wrapped, which aborts the remaining removals and ends the trimming thread.
            toBeRemoved.forEach(storage -> {
               try {
                   storage.remove();
                   removeExecutionResources(storage.getId());       
               } catch (IOException e) {
                   component.getLogger().warn("problem removing stored instance id '" + storage.getId() + "'", e);
                   throw new WrappingRuntimeException(e);
               }
            });     
        }      
    }

    
    /**
     * Called by the planner listener under the registry lock. It frees the job's slot and then
     * gives queued runs of the same workflow a chance to start. A later call for the same id finds
     * no job and only logs a warning.
     */
    public void workflowInstanceFinished(EwfWorkflowRuntimeInstance instance) {
        WorkflowInstanceJob job = activeExecutions.remove(instance.getInstanceId());
        if (job == null) {
            component.getLogger().warn("Job for (finished) instance id = '"+instance.getInstanceId()+"' was not found");
        }
        String wfId = instance.getWorkflowId();
        WorkflowEntry wfEntry = component.getWorkflowEntry(wfId, false);
        if (wfEntry != null)
            checkDeferred(wfEntry);
    }

    /**
     * Per-execution listener that turns planner events into startup signals for waitForStartup and
     * into job removal in the registry.
     */
    private static class RegistryPlannerListenerImpl extends EwfTaskPlannerListenerAdapter {

        private final EwfWorkflowRuntimeInstance instance;        
        /**
         * Set once and never reset; read by waiters under the listener's monitor.
         */
        private volatile boolean startedOrFailed = false;
        private final WorkflowRuntimeInstanceRegistry registry;
        private final EwfExecution execution;

        private RegistryPlannerListenerImpl(EwfWorkflowRuntimeInstance instance, EwfExecution execution, WorkflowRuntimeInstanceRegistry registry) {
            super();
            this.instance = instance;        
            this.registry = registry;
            this.execution = execution;
        }

        /**
         * Creating and attaching happen together, so the listener receives events from the moment
         * it exists.
         */
        public static RegistryPlannerListenerImpl register(EwfWorkflowRuntimeInstance instance, EwfExecution execution, WorkflowRuntimeInstanceRegistry registry) {
            RegistryPlannerListenerImpl listener = new RegistryPlannerListenerImpl(instance, execution, registry);
            execution.addPlannerListener(listener);
            return listener;
        }
        
    	@Override
        public void processorStarted(IEwfExecutionState status) {
            markStartedOrFailed();
        }

        /**
         * Invoked from the run thread's catch block when execution throws outside the planner's
         * own failure reporting.
         */
        public void executionFailed(Throwable t) {
            markStartedOrFailed();
            finalizeActiveInstance();
        }
        
        /**
         * Waiters are released before the registry is updated. The listener then detaches itself
         * so that later planner events do not repeat the removal.
         */
        private void finalizeActiveInstance() {
            markStartedOrFailed();
            synchronized (registry) {
                registry.workflowInstanceFinished(instance);
            }    
            execution.removePlannerListener(this);
        }

    	@Override
        public void processorFailure(Exception e) {
			finalizeActiveInstance();
        }

		@Override
        public void processorFinished(IEwfExecutionState status) {
			finalizeActiveInstance();
		}

		@Override
		public void stopPerformed(IEwfExecutionState status) {
			finalizeActiveInstance();
		}

        public synchronized boolean isStartedOrFailed() {
            return startedOrFailed;
        }

        /**
         * notifyAll while holding the monitor pairs with the wait loop in waitForStartup.
         */
        private synchronized void markStartedOrFailed() {
            this.startedOrFailed = true;
            this.notifyAll();
        }
    }
    
    private void debug(ILogger logger, String msg) {
        logger.createSubLogger("WF instance registry").debug(msg);
    }
     
    /**
     * Checks a live job first, then the deferred queue, which reports NOT_RUN, and finally the
     * stored state.
     */
    public EwfExecutionStatus getWorkflowInstanceStatus(String instanceId) {        
        WorkflowInstanceJob job = activeExecutions.get(instanceId);
        if (job != null)
            return job.execution.getStatus();
        
        if (component.getDeferredWorkflowQueue().contains(instanceId))
            return EwfExecutionStatus.NOT_RUN;
        
        return stateStorageProvider.getInstanceState(instanceId);
    }       
    
	/**
	 * A null id matches every workflow. The result is a snapshot list built from the current live
	 * jobs.
	 */
	public List<EwfWorkflowRuntimeInstance> getActiveInstancesOfWorkflow(String id) {
		return activeExecutions.values().stream().filter(instance -> id == null || id.equals(instance.instance.getWorkflowId()))
				.map(instance -> instance.instance).collect(Collectors.toList());
	}
	
	/**
	 * Same filtering as getActiveInstancesOfWorkflow, returning the executions instead of the
	 * handles.
	 */
	public List<IEwfExecution> getActiveExecutionsOfWorkflow(String id) {
		return activeExecutions.values().stream().filter(instance -> id == null || id.equals(instance.instance.getWorkflowId()))
				.map(instance -> instance.execution).collect(Collectors.toList());
	}


    /**
     * Pairs the public instance handle with its execution for one live run.
     */
    private static class WorkflowInstanceJob {
        private final EwfWorkflowRuntimeInstance instance;
        private final IEwfExecution execution;
        
        private WorkflowInstanceJob(EwfWorkflowRuntimeInstance instance,
                IEwfExecution execution) {
            super();
            this.instance = instance;
            this.execution = execution;
        }               
    }

}
