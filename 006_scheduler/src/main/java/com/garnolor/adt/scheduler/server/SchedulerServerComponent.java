/*
 * Holds the static configuration of the scheduler component, declares the "AdtScheduler"
 * capability, and in init creates a SchedulerServerComponentInstance that receives this bean.
 * jobsFolder is a deprecated single-path setting; the instance accepts it only when no sources are
 * configured and turns it into one source.
 */
package com.garnolor.adt.scheduler.server;

import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

/**
 * JavaBean class for Scheduler server component instance configuration. An instance of the class represents static configuration of the scheduler
 * server component instance.
 */
@ServerComponent(
        category = @ServerComponentCategory("server.component.category.workflow"),
        order = 140)
public class SchedulerServerComponent extends AbstractSchedulerServerComponent {
    public static final String CAPABILITY_NAME = "AdtScheduler";

    @Deprecated
    private String jobsFolder;

    public String[] providedCapabilities() {
        return new String[] {CAPABILITY_NAME};
    }

    /**
     * Jobs path.
     */
    @Invisible
    public String getJobsFolder() {
        return jobsFolder;
    }

    /**
     * Jobs path.
     */
    public void setJobsFolder(String jobsFolder) {
        this.jobsFolder = jobsFolder;
    }

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        // The bean passes itself so the instance can read its sources, jobs folder and resources
        // folder from it.
        return new SchedulerServerComponentInstance(serverConfig, logger, this);
    }
}
