// Stand-in for the host platform's runtime model of a running plan: only tracks whether the run is ending or aborted.
package com.garnolor.dqc.processor.internal.runner;

public class RuntimeModel {
    private volatile boolean exiting;
    private volatile boolean aborted;

    /** @return true once the run is ending (finished, stopped or aborted) */
    public boolean isExiting() {
        return exiting;
    }

    /** Asks the run to end as aborted by the user. */
    public void abortExecutionManually() {
        aborted = true;
        exiting = true;
    }

    /** @return true when the run was aborted by the user */
    public boolean isAborted() {
        return aborted;
    }

    /** Marks the run as ending. */
    public void exit() {
        exiting = true;
    }
}
