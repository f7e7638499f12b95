/*
 * Runs one configured job on its own background thread, or synchronously through run(), and
 * records the outcome. start() records the job's last run date right after launching the worker,
 * without waiting for it to finish. run() takes an execution id from the persister's id generator
 * and builds an execution context with that id and the user name. It creates a job instance from
 * the job configuration, runs it and stamps the result with schedule id, execution id and finish
 * date. The result is persisted when a persister is present. The volatile thread field is shared
 * between the starting thread and the worker, which clears it when done.
 */
package com.garnolor.adt.scheduler;

import com.garnolor.adt.runtime.instance.IIdGenerator;
import com.garnolor.adt.scheduler.config.AbstractScheduleConfigBean;
import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.config.IJobExecInstance;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.scheduler.model.JobExecutionContext;
import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.Date;

/**
 * Takes care of separate execution of a job.
 * 
 * @param <T>
 *            bean type of schedule configuration.
 */
public class JobStarter<T extends AbstractScheduleConfigBean> {

    private final String id;

    private final AbstractJobInfo<T> jobInfo;

    /**
     * Holds the worker while a run is in progress; the worker sets it back to null itself, so
     * readers copy it to a local first.
     */
    private volatile Thread thread;

    private final IAdtSchedulerEnvironment environment;

    private final String userName;


    public JobStarter(AbstractJobInfo<T> info, IAdtSchedulerEnvironment environment, String userName) {
        this.id = info.getScheduleId();
        this.jobInfo = info;
        this.environment = environment;
        this.userName = userName;
    }

    /**
     * Waits at most the given milliseconds for the current run; it returns at once if no run is in
     * progress, and 0 waits without limit as in Thread.join.
     */
    public void join(long millis) throws InterruptedException {
        // The local copy keeps the null check and the join on the same thread object even if the
        // worker clears the field in between.
        Thread t = thread;
        if (t == null) return;

        t.join(millis);
    }

    public void start() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    JobStarter.this.run();
                } catch (Throwable t) {
                    environment.getLogger().fatal(
                            "Job with ID " + JobStarter.this.id + " failed executing.", t);
                }
                thread = null;
            }
        };

        thread = new Thread(run);
        thread.start();

        // This records the start time of this run; run() stamps its result separately with the
        // finish time.
        getJobInfo().setLastRunDate(new Date());
    }

    protected IJobExecutionContext createJobExecutionContext(long execId) {
        return new JobExecutionContext(environment, jobInfo.getScheduleId(), execId, userName);
    }

    /**
     * Executes the job immediately.
     * 
     * @return result of job's execution
     * @throws Exception
     */
    protected RunResultInfo run() throws Exception {
        ILogger logger = environment.getLogger();
        IJobExecConfig config = jobInfo.getJobConfig();
        IIdGenerator generator = jobInfo.getRunResultPersister().getIdGenerator();
        // The execution id is also reported in the log lines and set on the result, linking them
        // to the persisted record.
        long execId = Long.valueOf(generator.getNextId());

        IJobExecutionContext jobContext = createJobExecutionContext(execId);
        IJobExecInstance instance = config.createInstance(jobContext);
        // job description used in log messages
        StringBuilder jobLogInfo = new StringBuilder();
        jobLogInfo.append("scheduled ID: ").append(jobInfo.getScheduleId())
                .append(", execution ID: ").append(execId).append(", ").append(config.getInfo());
        logger.info("Starting scheduled job: " + jobLogInfo);
        RunResultInfo res = instance.run();
        // The instance's result is stamped here, so the job implementation need not know its
        // schedule id, execution id or date.
        res.setScheduleId(jobInfo.getScheduleId());
        res.setExecId(execId);
        res.setDate(new Date());
        logger.info("Finished job with state " + res.getState() + ". Info: " + jobLogInfo);

        // persist only when a persister is set
        if (jobInfo.getRunResultPersister() != null) {
            // Uses the schedule id captured at construction and the same context the instance was
            // created with.
            jobInfo.getRunResultPersister().persist(id, jobContext, res);
        }
        return res;
    }

    public String getId() {
        return id;
    }

    public AbstractJobInfo<T> getJobInfo() {
        return jobInfo;
    }

    /**
     * True only while a worker exists and is alive; a finished worker that has not yet cleared the
     * field reports false.
     */
    public boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

}
