package com.garnolor.adt.scheduler.persister;

import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.commons.annotations.Invisible;

/**
 * Component, which is responsible for loading and persisting of job run result information.
 */
@AvailableImplementations({FileStateResultPersister.class,DbStateResultPersister.class})
public interface IRunResultPersister
{
    /**
     * Initialize persister to given scheduler environment.
     */
    public void initialize(IAdtSchedulerEnvironment environment);

    /**
     * Persist a job run result.
     */
    public void persist(String jobId,IJobExecutionContext context,RunResultInfo resultInfo);

    /**
     * Read run result information for given job. Persister shall load and return previous results.
     */
    public RunResultInfo[] load(String jobId);

    // Removes one stored run result of the job.
    public void delete(String jobId,RunResultInfo info);

    /**
     * Called when scheduler component shuts down.
     */
    public void dispose();

    // Listeners are told when an execution is removed from history.
    public void addPersisterListener(BaseLimitedHistoryPersister.IPersisterListener listener);

    // Source of ids for executions recorded by this persister.
    @Invisible
    public IIdGenerator getIdGenerator();

}
