package com.garnolor.adt.scheduler.config;

import com.garnolor.adt.scheduler.job.RunResultInfo;

/**
 * A job instance positioned to get executed.
 * 
 * 
 */
public interface IJobExecInstance {

    /**
     * Executes synchronously on the caller's thread; schedule id, exec id and date are filled in
     * by the caller afterwards.
     */
    public RunResultInfo run();

}
