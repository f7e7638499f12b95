/*
 * Keeps one job's event subscription on its event server alive and tracks the acknowledgement of
 * the batches it delivers. start opens the subscription through a synchronous helper and wires
 * three callbacks: nonempty event batches go to the owning instance's startJob, while termination
 * or failure records a server error and stops the subscription. Failed starts add to
 * failedAttempts, which the instance's ack thread reads to pace retries. Each delivered batch gets
 * an AckStatus appended to a circular list, and ack releases batches to the server only in
 * delivery order.
 */
package com.garnolor.adt.notification;

import com.garnolor.adt.notification.server.NotificationEnvironment;
import com.garnolor.mmm.external.events.client.Event;
import com.garnolor.mmm.external.events.client.EventClient;
import com.garnolor.mmm.external.events.client.EventClientSyncHelper;
import com.garnolor.mmm.external.events.client.Subscription;
import com.garnolor.mmm.external.events.client.SubscriptionParams;

import java.util.List;

public class ActiveSubscription {
    private NotificationHandlerServerComponentInstance instance;
    private NotificationJobInfo jobInfo;
    private Subscription subscription;

    private boolean running;
    private long lastStartTime;
    private int failedAttempts;

    /**
     * Sentinel of a circular doubly linked list of pending batches, with the oldest batch right
     * after it. Its own acked flag stays false, which is what ends the scan in ackImpl.
     */
    AckStatus ackChain;

    public ActiveSubscription(NotificationHandlerServerComponentInstance instance, NotificationJobInfo jobInfo) {
        this.instance = instance;
        this.jobInfo = jobInfo;
        ackChain = new AckStatus(0);
        ackChain.prev = ackChain.next = ackChain;
    }

    public NotificationJobInfo getJobInfo() {
        return jobInfo;
    }

    public void start() {
        jobInfo.clearServerErrors();
        jobInfo.setSubscribedCache(null);

        try {
            running = true;
            lastStartTime = System.currentTimeMillis();
            EventClient client = ((NotificationEnvironment) instance.getEnvironment()).getClient(jobInfo.getServerName());
            SubscriptionParams params = jobInfo.getSubscription().toSubscriptionParams();
            subscription = new EventClientSyncHelper(client).subscribe(params, this::onEvent, this::onTerminated, this::onFailure);
            failedAttempts = 0;
            instance.getLogger().info(jobInfo.getServerName() + ": successfully subscribed");
        } catch (Exception e) {
            running = false;
            // Saturates instead of overflowing, so the count stays positive for retry pacing.
            if (failedAttempts < Integer.MAX_VALUE) {
                ++failedAttempts;
            }

            jobInfo.addServerError(e.toString());
        }
    }

    public void stop() {
        running = false;
        try {
            if (subscription != null) {
                subscription.cancel();
            }
        } catch (Exception e) {
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * Synchronized so batches are handed on one at a time and their AckStatus entries join the
     * chain in delivery order.
     */
    private synchronized void onEvent(Subscription subscription, List<Event> events) {
        if (!events.isEmpty()) {
            instance.startJob(this, subscription, events);
        }
    }

    private void onTerminated() {
        instance.getLogger().warn(jobInfo.getServerName() + ": connection closed");
        jobInfo.addServerError("$#not.connectionClosed#$");
        stop();
    }

    private void onFailure(RuntimeException e) {
        instance.getLogger().warn(jobInfo.getServerName() + ": " + e.toString());
        jobInfo.addServerError(e.toString());
        stop();
    }

    public class AckStatus {
        AckStatus prev;
        AckStatus next;

        long id;
        boolean acked;

        public AckStatus(long id) {
            this.id = id;
        }
    }

    /**
     * Links the new entry just before the sentinel, which is the tail, so the newest batch is
     * last.
     */
    public synchronized AckStatus addAckStatus(long id) {
        AckStatus as = new AckStatus(id);
        as.prev = ackChain.prev;
        as.next = ackChain;
        as.prev.next = as;
        ackChain.prev = as;
        return as;
    }

    /**
     * The server call runs outside the lock. A failed ACK is only logged, and the entries already
     * unlinked stay unlinked.
     */
    public void ack(AckStatus as) {
        as = ackImpl(as);
        if (as != null) {
            try {
                subscription.ack(as.id);
            } catch (Exception e) {
                instance.getLogger().warn("Failed to ACK ID " + as.id + " for subscription " + jobInfo.getSubscription().getSubscriptionId());
            }
        }
    }

    /**
     * Only the head of the chain is acknowledged on the server, and later entries are just marked.
     * When the head arrives, the run of already-marked entries after it is unlinked with it and
     * the last of them is returned. Example: with chain A(5), B(7), C(9), acking B marks it and
     * returns null; acking A then walks on to B, leaves C as the new head and returns B, so ID 7
     * is acked.
     */
    synchronized AckStatus ackImpl(AckStatus as) {
        if (as.prev != ackChain) {
            as.acked = true;
            return null;
        }

        while (as.next.acked) {
            as = as.next;
        }
        as.next.prev = ackChain;
        ackChain.next = as.next;

        return as;
    }
}
