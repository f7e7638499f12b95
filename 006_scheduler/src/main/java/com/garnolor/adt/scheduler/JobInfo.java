package com.garnolor.adt.scheduler;

import com.garnolor.adt.scheduler.config.AbstractJobConfigAccessor;
import com.garnolor.adt.scheduler.config.ScheduleConfigBean;
import com.garnolor.adt.scheduler.model.ISchedulingStrategy;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;
import com.garnolor.adt.scheduler.scheduling.CronSchedulerStrategyFactory;
import com.garnolor.dqc.commons.util.StringUtil;

import java.text.ParseException;

/**
 * A schedule job whose configuration carries a scheduling definition string, turned into a
 * strategy on each reload.
 */
public class JobInfo extends AbstractJobInfo<ScheduleConfigBean>
{
    private ISchedulingStrategy schedulingStrategy;

    /**
     * Creates job info instance for job with given id.
     *
     * @param scheduleId       Schedule id.
     * @param configLoader     Configuration accessor.
     * @param runResultPersister Run result persister.
     */
    public JobInfo(String scheduleId, AbstractJobConfigAccessor<ScheduleConfigBean> configLoader, IRunResultPersister runResultPersister)
    {
        super(scheduleId, configLoader, runResultPersister);
    }

    /**
     * Skips strategy creation for a job that already has errors; a syntax error in the definition
     * is recorded as a validation error and leaves the strategy unset.
     */
    protected void setupScheduling()
    {
        if (!isOk())
        {
            return;
        }
        try
        {
            schedulingStrategy = CronSchedulerStrategyFactory.createScheduler(getSchedulingDefinition());
        }
        catch (ParseException e)
        {
            addError("$#sch.validation.invalidSchedSyntax#$:" + e.getMessage());
        }
    }

    @Override
    protected void validate()
    {
        // Base validation runs first, so a blank or whitespace-only scheduling definition adds its
        // error alongside any others.
        super.validate();

        if (StringUtil.trimToNull(getSchedulingDefinition()) == null)
        {
            addError("$#sch.validation.missingSchedDefinition#$");
        }
    }

    public ISchedulingStrategy getSchedulingStrategy()
    {
        return schedulingStrategy;
    }

    public void setSchedulingStrategy(ISchedulingStrategy schedulingStrategy)
    {
        this.schedulingStrategy = schedulingStrategy;
    }

    @Override
    public void reload()
    {
        super.reload();
        // Must follow super.reload(), which refreshes the config bean and validation state that
        // setupScheduling reads.
        setupScheduling();
    }

    public String getSchedulingDefinition()
    {
        ScheduleConfigBean bean = getConfigBean();

        // Null when no config bean is loaded, which validate then reports as a missing definition.
        return bean == null ? null : bean.getScheduling();
    }

}
