/*
 * Base runtime for scheduler components. The constructor checks the license and validates the
 * config bean. start builds the environment, finds the workflow invocation service, initializes
 * the result persister, sets the running flag and calls the subclass hook. stop clears the flag,
 * wakes waiting threads, calls the subclass hook and disposes the persister. sleepWhileRunning and
 * wakeUp use the instance monitor so that worker loops can pause and be woken on shutdown.
 */
package com.garnolor.adt.scheduler.server;

import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.scheduler.AbstractJobInfo;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.model.IJobExecutionContext;
import com.garnolor.adt.scheduler.model.JobExecutionContext;
import com.garnolor.adt.scheduler.persister.BaseLimitedHistoryPersister;
import com.garnolor.adt.scheduler.persister.IRunResultPersister;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.console.IWebConsole;

public abstract class AbstractSchedulerServerComponentInstance<T extends AbstractSchedulerServerComponent,J extends AbstractJobInfo<?>>
extends
    BaseServerComponentInstance
{
    protected final IServerConfig serverConfig;
    protected final T configBean;

    /**
     * Volatile, because isRunning reads it without holding the monitor.
     */
    private volatile boolean running;

    // Services:
    private IWorkflowInvocationService invocationService;
    private IAdtSchedulerEnvironment environment;
    private final IRunResultPersister resultPersister;

    public AbstractSchedulerServerComponentInstance(IServerConfig serverConfig,ILogger logger,T configBean) throws ConfigException
    {
        super(configBean,logger);
        this.serverConfig = serverConfig;
        this.configBean = configBean;

        // Read before the license check, but validated only after it, so an unlicensed setup
        // reports the license error first.
        resultPersister = configBean.getResultPersister();

        checkLicense();

        if (resultPersister == null)
            throw new ConfigException(getExceptionId()+": missing 'resultPersister' element");

        if (configBean.getResourcesFolder() == null)
            throw new ConfigException(getExceptionId()+": no resources path defined");
    }

    public String[] getRequiredCapabilities()
    {
        return configBean.requiredCapabilities();
    }

    public String[] getOptionalCapabilities()
    {
        return configBean.optionalCapabilities();
    }

    public String[] getProvidedCapabilities()
    {
        return configBean.providedCapabilities();
    }

    protected abstract LicenseOption getLicenseOption();

    protected void checkLicense() throws ConfigException
    {
        LicenseOption option = getLicenseOption();

        // A null option means the subclass needs no license, and the check is skipped.
        if (option == null)
            return;

        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        EffectiveLicense lic = lManager.getEffectiveLicense();
        // An absent license fails the same way as one that lacks the option.
        if (lic != null && lic.allowsOption(option))
            return;

        IMessageResources ress = PluginConfiguration.getInstance().getMessageResources();
        throw new ConfigException(ress.getMessage("sch.license.schedulerNotLicensed",option.toString()));
    }

    protected IAdtSchedulerEnvironment createEnvironment() throws ConfigException
    {
        return new SchedulerEnvironment(configBean.getSources(),configBean.getResourcesFolder(),serverConfig,getLogger());
    }

    protected void setupConsole(IWebConsole webConsole)
    {
    }

    protected void initializeResultPersister(final IRunResultPersister resultPersister,final IAdtSchedulerEnvironment environment)
    {
        resultPersister.initialize(environment);
        // When the persister reports a deleted execution, that execution's resources are removed
        // through a context built for its job and id.
        resultPersister.addPersisterListener(new BaseLimitedHistoryPersister.IPersisterListener()
        {
            @Override
            public void executionDeleted(String jobId,long id)
            {
                IJobExecutionContext jobContext = new JobExecutionContext(environment,jobId,id,null);
                jobContext.deleteResources(getLogger());
            }
        });
    }

    public final void start() throws Exception
    {
        // start may run only once per stop, or an assertion fails.
        AssertUtil.assertFalse(running,"already running");
        environment = createEnvironment();

        ServiceRegistry registry = serverConfig.getServiceRegistry();
        invocationService = registry.findService(IWorkflowInvocationService.class);
        if (invocationService == null)
            throw new IllegalStateException(getExceptionId()+": cannot locate workflow invocation service,ensure that WorkflowServerComponent is loaded");

        initializeResultPersister(resultPersister,environment);

        boolean ok = false;
        try
        {
            IWebConsole webConsole = registry.findService(IWebConsole.class);
            if (webConsole != null)
                setupConsole(webConsole);

            // Set before startImpl so that the cleanup below can call stop, whose assertion
            // requires running, and so that code started by startImpl sees isRunning as true.
            running = true;

            startImpl();

            ok = true;
        }
        finally
        {
            if (!ok)
            {
                // If startImpl fails, stop runs the same shutdown as a normal stop, including
                // disposing the persister, and the original exception then propagates.
                if (running)
                    stop();
            }
        }
    }

    protected void startImpl() throws Exception
    {
    }

    public final void stop() throws Exception
    {
        AssertUtil.assertTrue(running,"not started");
        // Cleared before wakeUp so that threads woken in sleepWhileRunning see false when they
        // re-check.
        running = false;

        wakeUp();

        stopImpl();
        resultPersister.dispose();
    }

    protected void stopImpl() throws Exception
    {
    }

    public IWorkflowInvocationService getWorkflowInvocationService()
    {
        return this.invocationService;
    }

    public IRunResultPersister getRunResultPersister()
    {
        return resultPersister;
    }

    public IAdtSchedulerEnvironment getEnvironment()
    {
        return environment;
    }

    public final boolean isRunning()
    {
        return running;
    }

    /**
     * Returns false at once if not running. Otherwise it waits up to timeout milliseconds (0 waits
     * until notified) and returns the running state after waking.
     */
    public final synchronized boolean sleepWhileRunning(long timeout)
    {
        try
        {
            if (!isRunning())
                return false;

            this.wait(timeout);
        }
        catch (InterruptedException e)
        {
            // Thread.interrupted clears the interrupt status, so the interrupt is swallowed and
            // the caller is told only the running state.
            Thread.interrupted();
        }
        return isRunning();
    }

    public final synchronized void wakeUp()
    {
        this.notifyAll();
    }

    /**
     * Example: a class named FooSchedulerInstance yields "FooScheduler". Only a trailing
     * "Instance" is removed.
     */
    protected String getExceptionId()
    {
        String id = getClass().getSimpleName();
        id = id.replaceAll("Instance$","");
        return id;
    }

    // Service methods:
    public abstract J[] getAllJobs();
    public abstract J getJobById(String jobId);
    public abstract void reloadJobs();
    public abstract void setJobState(String jobId,boolean enabled);
}
