package com.garnolor.adt.scheduler.config;

import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.JobInfo;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;

/**
 * Loads schedule jobs from files with the "sch" extension and a "scheduleDefinition" root element.
 */
public class JobLoader extends AbstractJobLoader<ScheduleConfigBean, JobInfo>
{
    public static final String FILE_EXTENSION = "sch";
    private static final String ROOT_NODE_NAME = "scheduleDefinition";

    public JobLoader(IAdtSchedulerEnvironment environment, IRunResultPersister runResultPersister)
    {
        super(environment, runResultPersister);
    }

    protected String getConfigFileExtension()
    {
        return FILE_EXTENSION;
    }

    @Override
    protected JobInfo createJobInfo(String id)
    {
        // Uses the accessor and persister held by the base loader, so these must be set before
        // jobs are created.
        return new JobInfo(id, accessor, resultPersister);
    }

    @Override
    protected ScheduleConfigBean createConfigBean()
    {
        return new ScheduleConfigBean();
    }

    protected String getRootElementName()
    {
        return ROOT_NODE_NAME;
    }
}
