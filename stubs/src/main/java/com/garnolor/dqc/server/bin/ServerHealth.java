// Stand-in for the host platform's health status service: a tree of sensors whose refresh runnables run periodically.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerHealth implements IHealthStatusProviderService {
    private final Group root = new Group("root");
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
        final String name;
        final List<Group> groups = new CopyOnWriteArrayList<Group>();
        final List<Sensor> sensors = new CopyOnWriteArrayList<Sensor>();

        Group(String name) {
            this.name = name;
        }

        @Override
        public ISensorGroupProvider createSubGroup(String id, String name) {
            Group g = new Group(name);
            groups.add(g);
            return g;
        }

        @Override
        public ISensorProvider createSensor(String id, String name) {
            Sensor s = new Sensor(name);
            sensors.add(s);
            return s;
        }
    }

    private final class Sensor implements ISensorProvider {
        final String name;
        volatile HealthState state;
        volatile String key;
        volatile Object[] args;

        Sensor(String name) {
            this.name = name;
        }

        @Override
        public void setState(HealthState state) {
            this.state = state;
        }

        @Override
        public void setMessage(String messageKey, Object... args) {
            this.args = args;
            this.key = messageKey;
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
