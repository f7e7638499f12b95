package com.garnolor.adt.task.exec;

import com.garnolor.adt.resources.StreamLogProcessor;

import java.util.concurrent.TimeUnit;

/**
 * Transport class used for returning created script processes, that are running.
 **/
public class EwfRunningScript {
    
    private Process process;
    private StreamLogProcessor stdOutLog;
    private StreamLogProcessor stdErrLog;
    
    /**
     * Creates running script data holder.
     *
     * @param process running process
     * @param stdOutLog stdOut logger
     * @param stdErrLog stdErr logger
     */
    public EwfRunningScript(Process process, StreamLogProcessor stdOutLog, StreamLogProcessor stdErrLog) {
        this.process = process;
        this.stdOutLog = stdOutLog;
        this.stdErrLog = stdErrLog;
    }
    
    /**
     * Returns true if process is run.
     *
     * @return true if process is run; false otherwise
     */
    public boolean isAlive() {
        // Tells whether the process is still running, not whether its output readers have
        // finished.
        return process.isAlive();
    }
    
    /**
     * Waits for the process and returns its return code.
     *
     * @return return code of process
     * @throws Exception
     *         if there was error during logging
     */
    public int waitFor() throws Exception {
        process.waitFor();
        return exitCode();
    }
    
    /**
     * Returns return code of process if it has finished in specified timeout.
     *
     * @param timeout the maximum time to wait
     * @param unit time unit of the {@code timeout} argument
     * @return return code of process if it has finished in specified timeout
     * @throws Exception
     *         if the process has not finished in specified timeout
     *         or if there was error during logging
     */
    public int waitFor(long timeout, TimeUnit unit) throws Exception {
        // The result of the timed wait is ignored; when the process is still running, exitCode()
        // throws IllegalStateException.
        process.waitFor(timeout, unit);
        return exitCode();
    }
    
    /**
     * Returns return code of process if it has finished.
     *
     * @return return code of process if it has finished
     * @throws Exception
     *         if the process has not finished
     *         or if there was error during logging
     */
    public int exitCode() throws Exception {
        // Failures of the stdout or stderr log readers take priority and are thrown before the
        // exit code is read.
        if (stdOutLog.getFailure() != null) {
            throw stdOutLog.getFailure();
        }
        if (stdErrLog.getFailure() != null) {
            throw stdErrLog.getFailure();
        }
        
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException e) {
            throw new IllegalStateException("Process is not finished yet");
        }
    }
    
}
