// Stand-in for the host platform's health status service: sensor groups and sensors whose refresh runnables run periodically.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerHealth implements IHealthStatusProviderService {
    private final Group root = new Group();
    private final ILogger logger;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "health-sensors");
        t.setDaemon(true);
        return t;
    });

    public ServerHealth(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public ISensorGroupProvider getRootSensorGroupProvider() {
        return root;
    }

    public void stop() {
        timer.shutdownNow();
    }

    private final class Group implements ISensorGroupProvider {

        @Override
        public ISensorGroupProvider createSubGroup(String id, String name) {
            return new Group();
        }

        @Override
        public ISensorProvider createSensor(String id, String name) {
            return new Sensor(name);
        }
    }

    private final class Sensor implements ISensorProvider {
        final String name;

        Sensor(String name) {
            this.name = name;
        }

        @Override
        public void setState(HealthState state) {
        }

        @Override
        public void setMessage(String messageKey, Object... args) {
        }

        @Override
        public void setRefreshRunnable(long periodMillis, Runnable refresher) {
            timer.scheduleAtFixedRate(() -> {
                try {
                    refresher.run();
                } catch (RuntimeException e) {
                    logger.warn("Sensor '" + name + "' refresh failed", e);
                }
            }, 0, periodMillis, TimeUnit.MILLISECONDS);
        }
    }
}
