/*
 * Runs one workflow instance's tasks on a fixed set of worker threads that take entries from a
 * queue built over the context's resource manager. Every task state change (queued, running,
 * finished OK or with failure) and the processor's start, stop and finish go to the registered
 * listeners. start first runs the given compensations one by one in the caller's thread. If they
 * succeed, it starts the queue and the workers, then blocks on this object's monitor until no more
 * work is expected and no worker is still running. end or a stop call clears moreToCome and
 * disposes the queue, and workers call notifyAll so the waiting loop can re-check its exit
 * condition.
 */
package com.garnolor.adt.internal.core.runtime;

import com.garnolor.adt.core.EwfExecutionState;
import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.core.EwfTaskStatus;
import com.garnolor.adt.core.IEwfExecutionContext;
import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTask;
import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.resource.IEwfResourceHandle;
import com.garnolor.adt.internal.core.resource.IEwfResourcesManager;
import com.garnolor.adt.internal.core.resource.impl.EwfQueueDelegate;
import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to process given set of tasks.
 */
public class EwfTaskProcessor  {
    /**
     * Pairs a task with the executable instance created for it and the resource handle used for
     * that run.
     */
    public static class ExecEntry {

        private IEwfTask task;

        private IEwfTaskExecutable exec;

        /**
         * Both worker slots and runCompensations dispose this handle after the task ends, and both
         * read it only after the entry has passed through the queue's shift; setResourceHandle is
         * its only setter.
         */
        private IEwfResourceHandle resourceHandle;

        public ExecEntry(IEwfTask task, IEwfTaskExecutable exec) {
            this.task = task;
            this.exec = exec;
        }

        public Map<String, Integer> getResourcesDemand() {
            return task.getResourcesDemand();
        }

        public void setResourceHandle(IEwfResourceHandle handle) {
            this.resourceHandle = handle;
        }

        public IEwfResourceHandle getResourceHandle() {
            return resourceHandle;
        }

        public IEwfTask getTask() {
            return task;
        }
    }

    private final EwfQueueDelegate queue;

    private final IEwfResourcesManager resManager;

    /**
     * Listeners can be added or removed at any time; all events in this class are fired through
     * listenersProxy, obtained from this collection.
     */
    private final ListenerCollection<IEwfTaskProcessorListener> listeners = new ListenerCollection(IEwfTaskProcessorListener.class);

    private final IEwfTaskProcessorListener listenersProxy = listeners.getProxy();

    /**
     * Volatile because worker and stop threads change it while process reads it in its wait loop;
     * once false it is never set back to true.
     */
    private volatile boolean moreToCome = true;

    /**
     * Stays null unless stop was called; process then picks getStateAfterStop over getNormalState.
     */
    private EwfExecutionStatus stopStatus = null;

    /**
     * Filled once by initializeThreadSlots, so it stays empty if compensations fail and
     * waitForSlotsToFinish then has nothing to join.
     */
    private List<ThreadSlot> slots = new ArrayList<>();

    private IEwfExecutionContext context;
    
    /**
     * When true, a failed compensation is reported but the remaining compensations still run and
     * processing goes on.
     */
    private boolean forcedResume;

    /**
     * Worker thread that takes entries from the shared queue until shift returns null, running one
     * task at a time.
     */
    private class ThreadSlot extends Thread {

        private boolean available = true;

        private IEwfTaskExecutable executable;

        /**
         * Cleared only when run exits, normally or through its outer catch, so isSomeThreadRunning
         * stays true until the worker thread itself is done.
         */
        private boolean running = true;

        private String defName;

        public ThreadSlot(String name) {
            super(name);
            defName = name;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The busy assertion guards against starting a second task in a slot before
         * cleanupProcessing has released it.
         */
        private void initializeProcessing(ExecEntry entry) {
            AssertUtil.assertTrue(available, "slot is busy");
            this.executable = entry.exec;
            available = false;
        }

        private void cleanupProcessing() {
            AssertUtil.assertFalse(available, "slot is empty (not running)");
            executable = null;
            available = true;
        }

        @Override
        public void run() {
            // Declared outside the loop so the outer catch can still name the entry being handled
            // when an error escapes.
            ExecEntry execEntry = null;
            try {
                while (true) {
                    execEntry = queue.shift();
                    if (execEntry == null) {
                        break;
                    }
                    try {
                        // The thread name shows the running task's id while it runs, and the
                        // finally block below resets it.
                        setName(defName + "-runningTask[" + execEntry.getTask().getId() + "]");
                        initializeProcessing(execEntry);
                        listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), execEntry.getTask()
                                .getId(), EwfTaskStatus.RUNNING, null);
                        // A null result becomes an IllegalStateException and a result that is not
                        // OK supplies its own exception, so t is null only for a clean success,
                        // which picks FINISHED_OK over FINISHED_FAILURE.
                        Throwable t = null;
                        try {
                            TaskResult tr = executable.run();
                            if (tr == null) {
                                t = new IllegalStateException("Task did not return state");
                            } else if (! tr.isOK()) {
                                t = tr.getException();
                            }
                        } catch (Throwable ex) {
                            t = ex;
                        }
                        if (t != null) {
                            listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(),
                                    execEntry.getTask().getId(), EwfTaskStatus.FINISHED_FAILURE, t);
                        } else {
                            listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(),
                                    execEntry.getTask().getId(), EwfTaskStatus.FINISHED_OK, null);
                        }
                    } finally {
                        // These run even when a listener throws, so the slot is freed, the task's
                        // resource handle disposed and the waiting process loop woken after every
                        // task.
                        cleanupProcessing();
                        setName(defName);
                        execEntry.getResourceHandle().dispose();
                        synchronized (EwfTaskProcessor.this) {
                            EwfTaskProcessor.this.notifyAll();
                        }
                    }

                }
            } catch (Throwable t) {
                // Any error outside the per-task handling ends this worker: it is marked not
                // running, waiters are woken, and the whole processor is stopped with
                // FINISHED_FAILURE.
                running = false;
                synchronized (EwfTaskProcessor.this) {
                    EwfTaskProcessor.this.notifyAll();
                }
                // This must be async, because a sync stop would join every slot, this thread
                // included, and join on the current thread never returns.
                EwfTaskProcessor.this.stopAsync(EwfExecutionStatus.FINISHED_FAILURE);
                try {
                    if (execEntry != null && execEntry.getTask() != null) {
                        String errTask = execEntry.getTask().getId();
                        listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), errTask,
                                EwfTaskStatus.FINISHED_FAILURE, new WrappingRuntimeException("Workflow processing error", t));
                    }
                } catch (Throwable e) {
                    // cannot do anything
                }

                return;
            }
            // Normal exit after shift returned null; notifying lets process see that this slot has
            // stopped running.
            running = false;
            synchronized (EwfTaskProcessor.this) {
                EwfTaskProcessor.this.notifyAll();
            }
        }

        /**
         * Does nothing for a slot that has left its loop, and only executables that implement
         * IEwfStoppableTaskExecutable can be asked to stop; an idle slot holds a null executable,
         * which fails the instanceof test.
         */
        public void stopTask() {
            if (! isRunning()) {
                return;
            }
            if (executable instanceof IEwfStoppableTaskExecutable) {
                ((IEwfStoppableTaskExecutable) executable).stop();
            }
        }
    }

    public EwfTaskProcessor(IEwfExecutionContext execContext, boolean forcedResume) {
        this.context = execContext;
        this.forcedResume = forcedResume;
        // The queue is built with whatever the lookup returned, and the not-null assertion follows
        // it.
        resManager = execContext.getService(IEwfResourcesManager.class);
        queue = new EwfQueueDelegate(execContext.getInstanceId(), resManager);
        AssertUtil.assertNotNull(resManager, "cannot locate resources manager");
    }

    /**
     * Creates EwfWorkflowTools.THREAD_SLOTS_COUNT workers and starts each right away; each begins
     * taking entries from the queue at once.
     */
    private void initializeThreadSlots() {
        synchronized (slots) {
            for (int i = 0; i < EwfWorkflowTools.THREAD_SLOTS_COUNT; i++) {
                ThreadSlot ts = new ThreadSlot("wfThreadSlot-" + i);
                slots.add(ts);
                ts.start();
            }
        }
    }

    /**
     * Each entry is reported IN_QUEUE before the batch is pushed, so listeners see IN_QUEUE before
     * any RUNNING for it; an empty collection fires no events and pushes nothing.
     */
    void addToQueue(Collection<ExecEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        // notify about tasks
        for (ExecEntry ee : entries) {
            listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), ee.task.getId(),
                    EwfTaskStatus.IN_QUEUE, null);
        }
        queue.push(entries);
    }

    public void addProcessorListener(IEwfTaskProcessorListener listener) {
        listeners.addListener(listener);
    }

    public void removeProcessorListener(IEwfTaskProcessorListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Disposing the queue is what lets the workers' shift return null so they exit, and notifyAll
     * wakes process to re-check its exit condition.
     */
    public synchronized void end() {
        this.moreToCome = false;
        queue.dispose();
        this.notifyAll();
    }

    /**
     * Asks all slots to stop their current task before joining any, so tasks can wind down
     * together. An interrupted join does not end the loop: the remaining slots are still joined,
     * and the last interruption is thrown at the end.
     */
    private void waitForSlotsToFinish() {
        ThreadSlot[] ts = slots.toArray(new ThreadSlot[slots.size()]);
        WrappingRuntimeException problem = null;
        for (int i = 0; i < ts.length; i++) {
            ts[i].stopTask();
        }
        for (int i = 0; i < ts.length; i++) {
            try {
                ts[i].join();
            } catch (InterruptedException e) {
                problem = new WrappingRuntimeException(e);
            }
        }
        if (problem != null) {
            throw problem;
        }
    }
    
    public void stopAsync(EwfExecutionStatus status) {
        stop(status, false);
    }

    public void stopSync(EwfExecutionStatus status) {
        stop(status, true);
    }

    /**
     * The lock makes the flag, the stop status and the queue disposal one step with respect to
     * process. The wait for workers runs outside the lock, because workers need this monitor to
     * notify after each task.
     */
    private void stop(final EwfExecutionStatus status, boolean sync) {
        synchronized (this) {
            moreToCome = false;
            stopStatus = status;
            listenersProxy.stopInitiated();
            queue.dispose();
        }
        
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {
                try {
                    waitForSlotsToFinish();
                } finally {
                    // In a finally block so stopPerformed fires even when joining the slots fails.
                    listenersProxy.stopPerformed(new EwfExecutionState(context.getInstanceId(), status, context));
                }
            }
        };
        // With sync the caller blocks until every slot has finished; otherwise a new thread waits
        // and reports.
        if (sync) {
            runnable.run();
        } else {
            Thread thread = new Thread(runnable);
            thread.start();     
        }
        
    }

    /**
     * Works on a copy of the slot list; returns false when the list is empty, as it is before the
     * slots are started.
     */
    private boolean isSomeThreadRunning() {
        ThreadSlot[] tSlots = slots.toArray(new ThreadSlot[slots.size()]);
        for (ThreadSlot ts : tSlots) {
            if (ts.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return compensation executed successfully
     */
    private boolean runCompensations(List<IEwfTask> comps) {
        // Null or empty means nothing to compensate, which counts as success.
        if (comps == null || comps.isEmpty()) {
            return true;
        }

        // A separate queue over the same resource manager, so compensations never share the main
        // task queue.
        EwfQueueDelegate compQueue = new EwfQueueDelegate(context.getInstanceId(), resManager);
        compQueue.start();
        try {
            // run all compensations sequentially in one thread
            for (IEwfTask cTask : comps) {
                IEwfTaskExecutionContext taskContext = new EwfTaskExecutionContext(context, cTask.getId());
                IEwfTaskExecutable exec = cTask.getExecutable().createInstance(taskContext);

                ExecEntry ee = new ExecEntry(cTask, exec);
                Set<ExecEntry> pushSet = new HashSet<>();
                pushSet.add(ee);
                // Each compensation goes through push and then shift on its own queue before it
                // runs, and shift's return value is not used.
                compQueue.push(pushSet);
                compQueue.shift();
                listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), cTask.getId(),
                        EwfTaskStatus.RUNNING, null);
                Throwable problem = null;
                try {
                    TaskResult tr = exec.run();
                    if (tr == null) {
                        listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(),
                                cTask.getId(), EwfTaskStatus.FINISHED_FAILURE,
                                new IllegalStateException("Task did not return value"));
                    } else if (! tr.isOK()) {
                        problem = tr.getException();
                    } else {
                        listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), cTask.getId(),
                                EwfTaskStatus.FINISHED_OK, null);
                        // Skips the failure report and the forcedResume check below, going on with
                        // the next compensation.
                        continue;
                    }
                } catch (Throwable t) {
                    problem = t;
                } finally {
                    ee.resourceHandle.dispose();
                }
                listenersProxy.taskStateChanged(context.getWorkflowId(), context.getInstanceId(), cTask.getId(),
                        EwfTaskStatus.FINISHED_FAILURE, problem);
                // Without forcedResume the first failed compensation ends the loop and returns
                // false, and the finally block still disposes compQueue.
                if (! forcedResume) {
                    return false;
                }
            }
        } finally {
            compQueue.dispose();
        }
        return true;
    }

    /**
     * Holds this object's monitor for its whole run; wait releases it so workers and stop can get
     * it.
     */
    private synchronized void process(List<IEwfTask> comps) {
        listenersProxy.processorStarted(new EwfExecutionState(context.getInstanceId(), EwfExecutionStatus.RUNNING, context));
        // Compensations must finish before the main queue and workers start; on failure the
        // processor stops with FINISHED_FAILURE and no regular task runs.
        if (!runCompensations(comps)) {
            stopAsync(EwfExecutionStatus.FINISHED_FAILURE);
            return;
        }
        queue.start();
        initializeThreadSlots();
        while (true) {
            // Ends only when no more work is expected and every slot has left its loop; the stop
            // status, if any, picks the final state reported to listeners.
            if (!moreToCome && !isSomeThreadRunning()) {
                if (stopStatus != null) {
                    EwfExecutionStatus state = getStateAfterStop(stopStatus);
                    listenersProxy.processorFinished(new EwfExecutionState(context.getInstanceId(), state, context));
                } else {
                    EwfExecutionStatus state = getNormalState();
                    listenersProxy.processorFinished(new EwfExecutionState(context.getInstanceId(), state, context));
                }
                break;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted wait reports a final state at once, with an unknown final state
                // (null) counted as failure.
                EwfExecutionStatus state = getStateAfterInterruption();
                listenersProxy.processorFinished(new EwfExecutionState(context.getInstanceId(), state, context));
            }
        }
    }

    /**
     * An unknown final state counts as success here: null gives FINISHED_OK, true gives
     * FINISHED_OK and false gives FINISHED_FAILURE.
     */
    private EwfExecutionStatus getNormalState() {
        Boolean res = context.evaluateFinalState();
        return res == null || res ? EwfExecutionStatus.FINISHED_OK : EwfExecutionStatus.FINISHED_FAILURE;
    }

    /**
     * Only an explicit true overrides the stop: a stop with FINISHED_FAILURE and a null or false
     * result gives FINISHED_FAILURE, and with true it gives FINISHED_OK.
     */
    private EwfExecutionStatus getStateAfterStop(EwfExecutionStatus stopStatus) {
        Boolean res = context.evaluateFinalState();
        return res != null && res ? EwfExecutionStatus.FINISHED_OK : stopStatus;
    }

    private EwfExecutionStatus getStateAfterInterruption() {
        Boolean res = context.evaluateFinalState();
        return res != null && res ? EwfExecutionStatus.FINISHED_OK : EwfExecutionStatus.FINISHED_FAILURE;
    }

    /**
     * Blocks the calling thread until processing finishes or compensations fail.
     */
    public void start(List<IEwfTask> comps) {
        process(comps);
    }

}
