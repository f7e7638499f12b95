/*
 * Runs the scheduler while the server is running. startImpl creates a "Job Scheduler" health
 * sensor group, builds a SchedulerInterface and registers it as the ISchedulerInterface service,
 * adds a sensor that reports the next wake-up, starts the interface and then launches a background
 * thread. That thread calls performRunQueueOperation repeatedly, sleeps for the returned number of
 * milliseconds, stops when sleepWhileRunning returns false, and then cleans up. nextWakeupMillis
 * is written by that thread and read by the sensor's refresh task. The job accessors delegate to
 * schedulerInterface, which is assigned only in startImpl, so start must have run before they are
 * used.
 */
package com.garnolor.adt.scheduler.server;

import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.ISchedulerInterface;
import com.garnolor.adt.scheduler.JobInfo;
import com.garnolor.adt.scheduler.SchedulerInterface;
import com.garnolor.adt.scheduler.console.DefaultSchedulerConsolePage;
import com.garnolor.adt.scheduler.console.WfSchedulesStep;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;
import com.garnolor.dqc.web.console.IWebConsole;

import java.util.Date;

/**
 * Server component to represent Scheduler module.
 * 
 */
public class SchedulerServerComponentInstance extends
        AbstractSchedulerServerComponentInstance<SchedulerServerComponent, JobInfo> {
    public static final String CONSOLE_PATH_ROOT = "scheduler";

    /**
     * 60 * 1000 ms, so the next-action sensor message is refreshed once a minute.
     */
    public static final int SENSOR_REFRESH_RATE = 60 * 1000;

    /** Name of Scheduler server component instance licence option */
    public static final LicenseOption OPTION_SCHEDULER = new LicenseOption("Engine/Scheduler");

    /** Root sensor group for monitoring scheduler */
    private ISensorGroupProvider sensor;

    private static final String QUEUE_THREAD_NAME = "AdtSchedulingQueue";

    private Thread schedulerThread;

    private SchedulerInterface schedulerInterface;

    /**
     * 10 * 60 * 1000 ms, so the thread sleeps ten minutes after a failed run queue operation.
     */
    public static final long ERROR_DELAY = 10 * 60 * 1000;
    
    /**
     * Stays -1 until the first loop pass, and the sensor shows that as "never"; after that it
     * holds the wall-clock time of the next planned wake-up.
     */
    private long nextWakeupMillis = -1; // background only information

    public SchedulerServerComponentInstance(IServerConfig serverConfig, ILogger logger, SchedulerServerComponent configBean) throws ConfigException {
        super(serverConfig, logger, configBean);
    }

    @Override
    protected LicenseOption getLicenseOption() {
        return OPTION_SCHEDULER;
    }

    @Override
    protected IAdtSchedulerEnvironment createEnvironment() throws ConfigException {
        // pokud je definovan sources, pouzi ji, jinak z configu

        SourceConfigBean sources[] = configBean.getSources();

        String jobsFolder = StringUtil.trimToNull(configBean.getJobsFolder());
        // The legacy jobsFolder and sources cannot both be set; a jobsFolder alone is turned into
        // a single source, otherwise the configured sources are used as given.
        if (jobsFolder != null && sources != null) {
            throw new ConfigException(getExceptionId() + ": both 'jobsFolder' and 'sources' attributes are defined, please configure 'sources' only");
        }
        if (jobsFolder != null) {
            sources = convertOldSchedulerPath(jobsFolder);
        }

        return new SchedulerEnvironment(sources, configBean.getResourcesFolder(), serverConfig, getLogger());
    }

    @Override
    protected void setupConsole(IWebConsole webConsole) {        
        webConsole.registerPageHandler(CONSOLE_PATH_ROOT,
                new DefaultSchedulerConsolePage(this, new WfSchedulesStep(this)));
        webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.scheduler",
                CONSOLE_PATH_ROOT + "/");
    }

    @Override
    protected void startImpl() throws Exception {
        ServiceRegistry registry = serverConfig.getServiceRegistry();
        String sensorId = getClass().getSimpleName();
        IHealthStatusProviderService hsps = (IHealthStatusProviderService)registry
                .findService(IHealthStatusProviderService.class);
        sensor = hsps.getRootSensorGroupProvider().createSubGroup(sensorId,
                "Job Scheduler");

        schedulerInterface = new SchedulerInterface(this, sensor);
        registry.registerService(ISchedulerInterface.class, schedulerInterface);

        {
            // sensor to show next start
            final ISensorProvider sns = sensor.createSensor("schedulerNextAwake", "Next action");
            sns.setState(HealthState.OK);
            sns.setRefreshRunnable(SENSOR_REFRESH_RATE, new Runnable() {
                public void run() {
                    sns.setState(HealthState.OK);
                    Object params[] = new Object[1];
                    if (nextWakeupMillis < 0)
                        params[0] = "never";
                    else
                        params[0] = DateUtil.formatUsDate(new Date(nextWakeupMillis));
                    sns.setMessage("sensor.scheduledQueue.nextAwake", params);
                }
            });
        }

        // The interface is started before the thread whose loop calls performRunQueueOperation on
        // it.
        schedulerInterface.start();

        schedulerThread = new Thread(new Runnable() {

            public void run() {
                try {
                    doRun();
                } catch (Throwable t) {
                    getLogger().fatal("error in scheduler thread", t);
                }
            }

        }, QUEUE_THREAD_NAME);
        schedulerThread.start();
    }

    private SourceConfigBean[] convertOldSchedulerPath(String path) {
        SourceConfigBean src = new SourceConfigBean();
        // The legacy path becomes a source with a null id.
        src.setId(null);
        src.setPath(path);
        return new SourceConfigBean[] { src };
    }

    private void doRun() {
        while (true) {
            long sleep;
            try {
                sleep = schedulerInterface.performRunQueueOperation();
            } catch (Throwable t) {
                getLogger().fatal("error in run queue operation", t);
                sleep = ERROR_DELAY;
            }
            // Example: a returned sleep of 30000 ms puts the wake-up shown by the sensor 30
            // seconds from now.
            nextWakeupMillis = System.currentTimeMillis() + sleep;
            if (!sleepWhileRunning(sleep))
                break;
        }
        // Runs only after the loop has ended; the thread field is then cleared under the instance
        // lock.
        schedulerInterface.doCleanup();
        synchronized (this) {
            schedulerThread = null;
        }
        System.out.println(">>> scheduler finished");
    }

    public ISchedulerInterface getSchedulerInterface() {
        return schedulerInterface;
    }

    @Override
    public JobInfo[] getAllJobs() {
        return schedulerInterface.getAllJobs();
    }

    @Override
    public JobInfo getJobById(String id) {
        return schedulerInterface.getJobById(id);
    }

    public void reloadJobs() {
        schedulerInterface.reloadSchedules();
    }

    public void setJobState(String jobId, boolean state) {
        schedulerInterface.setState(jobId, state);
    }
}
