/*
 * Runs notification jobs: each valid, enabled job gets an ActiveSubscription that pushes event
 * batches into startJob, which launches one NotificationJobStarter per batch. A single background
 * thread, started by startImpl, ticks once a second. On each tick it acknowledges finished
 * batches, restarts stopped subscriptions on a back-off and refreshes statistics. reloadJobs,
 * setJobState, restartJob and unsubscribeJob add, stop or remove entries in the shared
 * activeSubscriptions collection. Both shared collections are concurrent because the ack thread
 * and event callbacks use them alongside other callers.
 */
package com.garnolor.adt.notification;

import com.garnolor.adt.notification.config.NotificationJobLoader;
import com.garnolor.adt.notification.console.NotificationsStep;
import com.garnolor.adt.notification.server.NotificationEnvironment;
import com.garnolor.adt.scheduler.IAdtSchedulerEnvironment;
import com.garnolor.adt.scheduler.console.DefaultSchedulerConsolePage;
import com.garnolor.adt.scheduler.server.AbstractSchedulerServerComponentInstance;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.mmm.external.events.client.Event;
import com.garnolor.mmm.external.events.client.EventClient;
import com.garnolor.mmm.external.events.client.Subscription;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationHandlerServerComponentInstance extends AbstractSchedulerServerComponentInstance<NotificationHandlerServerComponent, NotificationJobInfo> {

    public static final String CONSOLE_PATH_ROOT = "notifications";
    private static final String ACK_THREAD_NAME = "AdtNotificationAckHandler";
    private static final int ACK_SLEEP = 1000;
    /**
     * Back-off: a subscription with fewer than 10 failed attempts is retried 5 s after its last
     * start, and one with more is retried every 60 s; see tryReconnect.
     */
    private static final int RECONNECT_INITIAL_TIMEOUT = 5000;
    private static final int RECONNECT_INITIAL_COUNT = 10;
    private static final int RECONNECT_TIMEOUT = 60000;

    private NotificationJobLoader jobLoader;
    /**
     * Also holds stopped subscriptions, which the ack thread reconnects. Entries are removed only
     * when their job is gone or disabled.
     */
    private Collection<ActiveSubscription> activeSubscriptions = new ConcurrentLinkedQueue<>();
    /**
     * Starters whose batch hasn't been acknowledged yet, whether still running or finished.
     */
    private Collection<NotificationJobStarter> activeRunners = ConcurrentHashMap.newKeySet();
    private Thread ackThread;
    private NotificationStatistics statistics = new NotificationStatistics();

    public NotificationHandlerServerComponentInstance(IServerConfig serverConfig, ILogger logger, NotificationHandlerServerComponent configBean) throws ConfigException {
        super(serverConfig, logger, configBean);
    }

    @Override
    protected LicenseOption getLicenseOption() {
        return null;
    }

    @Override
    protected void setupConsole(IWebConsole webConsole) {
        webConsole.registerPageHandler(CONSOLE_PATH_ROOT, new DefaultSchedulerConsolePage<>(this, new NotificationsStep(this)));
        webConsole.registerMenuItem("wc.menu.group.workflows", "wc.menu.workflows.notifications", CONSOLE_PATH_ROOT + "/");
    }

    @Override
    protected IAdtSchedulerEnvironment createEnvironment() throws ConfigException {
        return new NotificationEnvironment(
                configBean.getSources(),
                configBean.getResourcesFolder(),
                serverConfig, getLogger());
    }

    @Override
    public void startImpl() throws Exception {
        setupSensors();

        // reloadJobs needs the loader and starts the first subscriptions; after that the ack
        // thread takes over retries.
        jobLoader = new NotificationJobLoader(getEnvironment(), getRunResultPersister());
        reloadJobs();

        ackThread = new Thread(this::ackChecker, ACK_THREAD_NAME);
        ackThread.start();
    }

    private void setupSensors() {
        ServiceRegistry registry = serverConfig.getServiceRegistry();

        final String sensorGroupId = this.getClass().getSimpleName();
        IHealthStatusProviderService hsps = registry.findService(IHealthStatusProviderService.class);
        ISensorGroupProvider sensorGroup = hsps.getRootSensorGroupProvider().createSubGroup(sensorGroupId, "Notification Handler");

        // The two subscription sensors split activeSubscriptions by isRunning, so together they
        // count every subscription.
        NotificationStatistics.addValueSensor(sensorGroup, "activeSubscriptions", "$#not.sensor.activeSubscriptions#$", () -> {
            int count = 0;
            for (ActiveSubscription as : activeSubscriptions) {
                if (as.isRunning()) {
                    ++count;
                }
            }
            return count;
        });
        NotificationStatistics.addValueSensor(sensorGroup, "errorSubscriptions", "$#not.sensor.errorSubscriptions#$", () -> {
            int count = 0;
            for (ActiveSubscription as : activeSubscriptions) {
                if (!as.isRunning()) {
                    ++count;
                }
            }
            return count;
        });
        NotificationStatistics.addValueSensor(sensorGroup, "runningHandlers", "$#not.sensor.runningHandlers#$", activeRunners::size);

        statistics.setupSensors(sensorGroup);
    }

    @Override
    protected void stopImpl() throws Exception {
        for (ActiveSubscription as : activeSubscriptions) {
            as.stop();
        }

        // Local copy, because ackChecker sets the field to null when it exits.
        Thread t = ackThread;
        if (t != null) {
            t.interrupt();
            // Waits at most 1500 ms, one and a half sleep periods, for the thread to end.
            t.join(ACK_SLEEP * 3 / 2);
        }
    }

    private void ackChecker() {
        try {
            while (isRunning()) {
                try {
                    Thread.sleep(ACK_SLEEP);
                }
                catch (InterruptedException e) {
                    // An interrupt only wakes the loop early so it re-checks isRunning; it doesn't
                    // end the thread by itself.
                    Thread.interrupted(); // reset interrupted flag
                    continue;
                }

                // Each starter is removed before it is acked, so it is acknowledged once. The
                // order across starters doesn't matter, because ActiveSubscription holds back
                // out-of-order acks.
                for (Iterator<NotificationJobStarter> it = activeRunners.iterator(); it.hasNext(); ) {
                    NotificationJobStarter s = it.next();
                    if (s.isFinished()) {
                        it.remove();
                        s.ack();
                    }
                }
                for (ActiveSubscription as : activeSubscriptions) {
                    // Covers both failed starts and subscriptions stopped by termination or
                    // failure.
                    if (!as.isRunning()) {
                        tryReconnect(as);
                    }
                }

                statistics.update();
            }
        }
        catch (Exception e) {
            // An exception escaping a tick ends the loop, after which the field is cleared.
            getLogger().fatal("Error while waiting for notifications", e);
        }

        ackThread = null;
    }

    /**
     * Example: with 3 failed attempts the wait is 5000 ms, so a subscription last started 4 s ago
     * is left alone and one started 5 s ago is restarted. From 10 failed attempts on, the wait is
     * 60000 ms. The wait counts from the start of the last attempt. A subscription that dropped
     * after a successful start has 0 failed attempts, so it is retried once 5 s have passed since
     * that start.
     */
    private void tryReconnect(ActiveSubscription as) {
        final int tm;
        if (as.getFailedAttempts() < RECONNECT_INITIAL_COUNT) {
            tm = RECONNECT_INITIAL_TIMEOUT;
        } else {
            tm = RECONNECT_TIMEOUT;
        }

        if (System.currentTimeMillis() - as.getLastStartTime() >= tm) {
            as.start();
        }
    }

    /**
     * Called from ActiveSubscription.onEvent under that subscription's lock with a nonempty batch.
     * The starter's constructor appends the batch's AckStatus, so chain order matches delivery
     * order.
     */
    public void startJob(ActiveSubscription as, Subscription subscription, List<Event> events) {
        NotificationJobStarter s = new NotificationJobStarter(as, getEnvironment(), subscription, events);
        s.start();
        activeRunners.add(s);

        statistics.newJob(events.size());
    }

    /**
     * Jobs that are invalid or disabled are skipped without notice.
     */
    private void startSubscription(NotificationJobInfo ji) {
        if (ji.isOk() && ji.isEnabled()) {
            ActiveSubscription as = new ActiveSubscription(this, ji);
            as.start(); // added even if start() failed; the ack thread retries the connection
            activeSubscriptions.add(as);
        }
    }

    @Override
    public NotificationJobInfo[] getAllJobs() {
        Collection<NotificationJobInfo> infos = jobLoader.getAllJobs();
        return infos.toArray(new NotificationJobInfo[infos.size()]);
    }

    @Override
    public NotificationJobInfo getJobById(String id) {
        return jobLoader.getJobInfoById(id);
    }

    public void reloadJobs() {
        jobLoader.syncJobs();

        // Jobs still left in this set after the loop below have no subscription yet.
        Set<NotificationJobInfo> set = new HashSet<>(Arrays.asList(getAllJobs()));

        // remove subscriptions for jobs that no longer exist
        for (Iterator<ActiveSubscription> it = activeSubscriptions.iterator(); it.hasNext(); ) {
            ActiveSubscription s = it.next();
            // Removing instead of just testing means a second subscription for the same job finds
            // it gone and is stopped too.
            if (!set.remove(s.getJobInfo())) {
                s.stop();
                it.remove();
            }
        }

        // start new subscriptions
        for (NotificationJobInfo ji : set) {
            if (ji.isOk() && ji.isEnabled()) {
                startSubscription(ji);
            }
        }
    }

    /**
     * Acts only when the state really changes, so enabling an already-enabled job doesn't add a
     * second subscription. Disabling matches subscriptions by the identity of the job info, not by
     * equals.
     */
    public void setJobState(String jobId, boolean state) {
        NotificationJobInfo ji = getJobById(jobId);
        if (ji == null) {
            throw new IllegalStateException("Cannot locate job with id '" + jobId + "'");
        }

        if (ji.isEnabled() != state) {
            ji.setEnabled(state);

            if (state) {
                startSubscription(ji);
            }
            else {
                for (Iterator<ActiveSubscription> it = activeSubscriptions.iterator(); it.hasNext(); ) {
                    ActiveSubscription s = it.next();
                    if (s.getJobInfo() == ji) {
                        s.stop();
                        it.remove();
                    }
                }
            }
        }
    }

    public void restartJob(String jobId) {
        NotificationJobInfo ji = getJobById(jobId);
        if (ji == null) {
            throw new IllegalStateException("Cannot locate job with id '" + jobId + "'");
        }

        // Only the first subscription for the job is considered, and a running one is left alone.
        // A job with no subscription, such as a disabled one, is a no-op.
        for (ActiveSubscription as : activeSubscriptions) {
            if (as.getJobInfo() == ji) {
                if (!as.isRunning()) {
                    as.start();
                }
                break;
            }
        }
    }

    /**
     * Invalid jobs answer false and enabled jobs answer true without asking the server. For a
     * disabled job, the server is asked once whether the subscription ID still has a status, and
     * the answer is cached. Any error, including an ID that isn't a UUID, caches false. start and
     * unsubscribeJob reset the cache.
     */
    public boolean isJobSubscribed(NotificationJobInfo ji) {
        if (!ji.isOk()) {
            return false;
        }

        if (ji.isEnabled()) {
            return true;
        }

        Boolean cached = ji.getSubscribedCache();
        if (cached == null) {
            try {
                EventClient client = ((NotificationEnvironment) getEnvironment()).getClient(ji.getServerName());
                cached = client.getStatus(UUID.fromString(ji.getSubscription().getSubscriptionId())) != null;
            }
            catch (Exception e) {
                cached = false;
            }
            ji.setSubscribedCache(cached);
        }

        return cached;
    }

    public void unsubscribeJob(String jobId) {
        NotificationJobInfo ji = getJobById(jobId);
        if (ji == null) {
            throw new IllegalStateException("Cannot locate job with id '" + jobId + "'");
        }

        // Disables locally first, so the subscription is stopped before the server-side
        // unsubscribe.
        setJobState(jobId, false);

        try {
            EventClient client = ((NotificationEnvironment) getEnvironment()).getClient(ji.getServerName());
            client.unsubscribe(UUID.fromString(ji.getSubscription().getSubscriptionId()));
            ji.setSubscribedCache(false);
        }
        catch (Exception e) {
            // Cleared instead of set, so the next isJobSubscribed asks the server again.
            ji.setSubscribedCache(null);
        }
    }
}
