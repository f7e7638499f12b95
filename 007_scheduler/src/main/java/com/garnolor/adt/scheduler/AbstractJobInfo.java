package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.config.AbstractJobConfigAccessor;
import com.garnolor.adt.scheduler.config.AbstractScheduleConfigBean;
import com.garnolor.adt.scheduler.config.IJobExecConfig;
import com.garnolor.adt.scheduler.config.ScheduleConfigWrapper;
import com.garnolor.adt.scheduler.job.RunResultInfo;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Representation of a configured job.
 * 
 * This instance uses a cached version of the configuration that may not be up-to-date unless
 * {@link #reload()} is called.
 */
public class AbstractJobInfo<T extends AbstractScheduleConfigBean> {

    /**
     * Wraps the persisted configuration; loaded on construction and re-read only by reload().
     */
    private ScheduleConfigWrapper<T> config;
    private IRunResultPersister persister;
    private Date lastRunDate;

    /**
     * Holds only validation errors of this instance; load errors stay in the wrapper and are
     * merged by getErrors().
     */
    private List<String> errors = new LinkedList<String>();

    private String scheduleId;

    public AbstractJobInfo(String scheduleId, AbstractJobConfigAccessor<T> accessor,
                           IRunResultPersister persister) {
        this.scheduleId = scheduleId;
        this.config = new ScheduleConfigWrapper<T>(scheduleId, accessor);
        this.persister = persister;
    }

    /**
     * Takes the first element of the unsorted array returned by the persister, so it relies on the
     * persister's own order.
     */
    private void computeLastRunDate() {
        RunResultInfo[] infos = persister.load(scheduleId);
        // No persisted runs leaves the date null, meaning the job never ran.
        if (infos.length > 0) {
            RunResultInfo lastOne = infos[0];
            lastRunDate = lastOne.getDate();
        } else {
            lastRunDate = null;
        }
    }

    /**
     * Returns the persisted executions of this job, sorted by {@link RunResultInfo#DATE_COMPARATOR}. No
     * reloading is performed internally.
     */
    public RunResultInfo[] readExecutions() {
        RunResultInfo[] infos = persister.load(scheduleId);
        // Sorts the array in place; the caller receives that same sorted array.
        Arrays.sort(infos, RunResultInfo.DATE_COMPARATOR);
        return infos;
    }

    public IRunResultPersister getRunResultPersister() {
        return persister;
    }

    /**
     * A missing job config (for example when the file's root element did not match) is recorded as
     * an error instead of failing.
     */
    protected void validate() {
        IJobExecConfig execConfig = config.getJobConfig();
        if (execConfig != null) {
            execConfig.validate(errors);
        } else {
            errors.add("$#sch.validation.missingSchedJobConfig#$");
        }
    }

    public String getScheduleId() {
        return scheduleId;
    }

    /**
     * Returns a date of last run of this job, null if it was never started. It is cached when loaded/reloaded
     * unless overriden by {@link #setLastRunDate(Date)}
     */
    public Date getLastRunDate() {
        return lastRunDate;
    }

    public void setLastRunDate(Date lastRunDate) {
        this.lastRunDate = lastRunDate;
    }

    /**
     * Reloads the definition taking only persisted data into account.
     * 
     */
    public void reload() {
        // Errors are cleared first so that repeated reloads do not accumulate stale messages.
        clearErrors();

        config.reload();
        // Validation must follow config.reload() so it sees the freshly loaded bean, not the
        // cached one.
        validate();
        // Overwrites any date set through setLastRunDate() with the persisted value.
        computeLastRunDate();
    }

    /**
     * Updates the persisted representation of this job's schedule.
     */
    public void store() {
        config.store();
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        config.setEnabled(enabled);
    }

    public IJobExecConfig getJobConfig() {
        return config.getJobConfig();
    }

    public String getDescription() {
        return config.getDescription();
    }

    public T getConfigBean() {
        return config.getConfigBean();
    }

    /**
     * Valid only when both loading and validation produced no errors.
     */
    public boolean isOk() {
        if (!config.isOk()) return false;

        return errors.size() == 0;
    }

    /**
     * Load errors come first, then validation errors.
     */
    public String[] getErrors() {
        List<String> allProblems = new LinkedList<String>();
        for (String problem : config.getErrors()) {
            allProblems.add(problem);
        }
        allProblems.addAll(errors);
        return allProblems.toArray(new String[allProblems.size()]);
    }

    public boolean hasErrors() {
        if (!errors.isEmpty()) return true;
        String[] cfgErrs = config.getErrors();
        return cfgErrs != null && cfgErrs.length > 0;
    }

    protected void addError(String error) {
        errors.add(error);
    }

    protected void clearErrors() {
        errors.clear();
    }

}
