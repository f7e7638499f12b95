package com.garnolor.adt.task.base;

import com.garnolor.adt.core.IEwfStoppableTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;

/**
 * Runs a waiting task by calling init, then starting a background thread that polls testCondition
 * until it returns true, throws, or the task is stopped. The calling thread waits on this
 * instance's monitor until the poller reports back or the timeout passes. It then turns the
 * outcome into a TaskResult: timeout, stop, condition error or success. onFinish runs afterwards,
 * but only if init completed.
 */
public abstract class WaitingTaskInstanceBase implements IEwfStoppableTaskExecutable {
    protected static final String ERROR_CODE = "ERROR_CODE";
    private boolean finished = false;
    private CheckingRunnable checkingRunnable;
    
    /**
     * Milliseconds between condition checks, evaluated once from the configuration when the
     * instance is built.
     */
    private final int pollingInterval;
    protected final IEwfTaskExecutionContext taskContext;

    /**
     * Milliseconds the task may wait in total; a value of 0 or less makes the wait loop exit at
     * once.
     */
    private final int timeoutInterval;

    public WaitingTaskInstanceBase(WaitingTaskBase config, IEwfTaskExecutionContext taskContext) {
        this.taskContext = taskContext;
        this.pollingInterval = taskContext.evaluateExpression(config.getPollingInterval()).getIntValue(0);
        this.timeoutInterval = taskContext.evaluateExpression(config.getTimeout()).getIntValue(0);
    }

    protected abstract void init(IEwfTaskExecutionContext taskContext) throws Exception;

    protected abstract void onFinish() throws Exception;

    protected abstract boolean testCondition() throws Exception;

    @Override
    public TaskResult run() {
        CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
        
        boolean initRun = false;
        
        try {
            TimeCounter tc = new TimeCounter();
            logger.info("Starting...");

            try {
                init(taskContext);
            } catch (Throwable e) {
                return new TaskResult(e);
            }

            // From here on, onFinish is owed in the finally block, even if the wait later fails or
            // times out.
            initRun = true;
            
            // The runnable is handed this instance as its listener, so its notifyAll calls wake
            // the wait on this monitor below.
            checkingRunnable = new CheckingRunnable(pollingInterval, this);
            Thread t = new Thread(checkingRunnable);
            
            // Run thread
            t.start();

            synchronized (this) {
                // Wait on this of this instance
                try {
                    // For example, a timeout of 5000 sets the limit 5 seconds ahead. Each wake-up
                    // recomputes the time left, so early or spurious wake-ups only shorten the
                    // next wait.
                    long limit = System.currentTimeMillis() + timeoutInterval;
                    while (!finished && !checkingRunnable.stopped) {
                        long now = System.currentTimeMillis();
                        if (now >= limit) {
                            // Leaving before wait matters: when the time left is 0, wait(0) would
                            // block with no time limit.
                            break;
                        }
                        this.wait(limit - now);
                    }
                   
                } catch (InterruptedException e) {
                    return new TaskResult(e);
                }
            }
            // Still not finished means either the poller was stopped without reaching its stop
            // check, or the timeout passed. On timeout the poller is stopped here so that it ends
            // its loop.
            if (!finished) {
                String msg = null;
                if (checkingRunnable.stopped ) {
                    msg = "step has been stopped after " + tc.calculateSecondDifference() + " seconds";
                } else {
                    checkingRunnable.stop();
                    msg = "step has timed out after " + tc.calculateSecondDifference() + " seconds";
                }
                logger.fatal(msg);

                return new TaskResult(new EwfRuntimeException(msg));
            }
            // A condition error takes precedence over a stop that arrived after the thread
            // finished.
            Throwable ex = checkingRunnable.getException();
            if (ex != null) {
                logger.fatal("problem executing task", ex);
                return new TaskResult(ex);
            }
            // A stop seen by the poller sets finished, so a stopped run reaches this check rather
            // than the branch above.
            if (checkingRunnable.stopped) {
                logger.info("Task was stopped! " + EwfLogTools.makeTimeSpentMsg(tc));
                return new TaskResult(new EwfRuntimeException("Task was stopped"));
            }
           
            logger.info("Finished ok! " + EwfLogTools.makeTimeSpentMsg(tc));
        } finally {
            // Errors from onFinish are only logged and never replace the result already chosen.
            if (initRun) {
                try {
                    onFinish();
                } catch (Throwable t) {
                    logger.warn("Problem finalizing wait section", t);
                }
            }
            logger.close();
        }

        return TaskResult.OK_RESULT;
    }


    @Override
    public void stop() {
        if (checkingRunnable != null) {
            checkingRunnable.stop();
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    private class CheckingRunnable implements Runnable {
        /**
         * stopped is written inside the runnable's own monitor by stop and read under it at the
         * top of each round.
         */
        private boolean stopped = false;
        private final int pollingInterval;
        private Object listener;
        private Throwable exception;

        private CheckingRunnable(int pollingInterval, Object listener) {
            this.pollingInterval = pollingInterval;
            this.listener = listener;

        }

        @Override
        public void run() {
            while (true) {
                boolean result = false;
                // A stop request is honoured only here, at the start of a round, so a
                // testCondition call already under way finishes first.
                synchronized (this) {
                    if (stopped) {
                        finished = true;
                        synchronized (listener) {
                            listener.notifyAll();
                        }
                        return;
                    }
                }

                try {
                    result = testCondition();
                } catch (Throwable e) {
                    exception = e;
                }
                // A true result and a thrown condition both end polling and mark the task
                // finished. The error is kept for run to report.
                if (result || exception != null) {
                    finished = true;
                    break;
                }

                // With a polling interval of 0 or less the loop exits at once, and testCondition
                // is called again straight away. A stop during the wait ends it early, and the
                // check at the top of the loop then handles it.
                synchronized (this) {
                    try {
                        long limit = System.currentTimeMillis() + pollingInterval;
                        while (!stopped) {
                            long now = System.currentTimeMillis();
                            if (now >= limit) {
                                break;
                            }
                            this.wait(limit - now);
                        }
                       
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without setting finished or notifying the
                        // listener, so run keeps waiting until its own timeout.
                        return;
                    }
                }
            }
            // Wakes run's wait after a true result or a condition error.
            synchronized (listener) {
                listener.notifyAll();
            }
        }

        public Throwable getException() {
            return exception;
        }

        /**
         * Synchronized so the flag change and the notifyAll happen under the same monitor the
         * polling wait uses.
         */
        public synchronized void stop() {
            stopped = true;
            this.notifyAll();
        }

    }
}
