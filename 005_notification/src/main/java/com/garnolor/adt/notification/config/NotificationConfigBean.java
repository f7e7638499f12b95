/*
 * Configuration of one notification handler: the inherited scheduling settings plus a server name
 * and the Subscription from which client subscription parameters are built.
 */
package com.garnolor.adt.notification.config;

import com.garnolor.adt.scheduler.config.AbstractScheduleConfigBean;

/**
 * Configuration bean of a notification handler.
 */
public class NotificationConfigBean extends AbstractScheduleConfigBean {

    /**
     * Shown in the console's server column; a null value renders as an empty cell.
     */
    private String serverName;

    private Subscription subscription;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
