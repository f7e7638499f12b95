// Stand-in for the host platform's health sensor: a state and a message, refreshed periodically.
package com.garnolor.dqc.server.health.spi;

import com.garnolor.dqc.server.health.HealthState;

public interface ISensorProvider {

    void setState(HealthState state);

    /** Sets the message by its key and arguments. */
    void setMessage(String messageKey, Object... args);

    /** Runs the runnable every {@code periodMillis} to refresh the sensor. */
    void setRefreshRunnable(long periodMillis, Runnable refresher);
}
