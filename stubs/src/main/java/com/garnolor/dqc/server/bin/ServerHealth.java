// Stand-in for the host platform's health status service: a tree of sensors whose refresh runnables run periodically; shown on the console page "health".
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerHealth implements IHealthStatusProviderService, IPageHandler {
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

    @Override
    public void doGet(IWebRequest request, Container container, IMessageResources res) {
        render(root, "", container, res);
    }

    @Override
    public void doPost(IWebRequest request, String actionId, Container container, IMessageResources res) {
        doGet(request, container, res);
    }

    private void render(Group group, String indent, Container container, IMessageResources res) {
        for (Sensor s : group.sensors) {
            container.addParagraph(indent + s.name + ": " + s.state + " " + (s.key == null ? "" : res.getMessage(s.key, s.args)));
        }
        for (Group g : group.groups) {
            container.addParagraph(indent + g.name);
            render(g, indent + "- ", container, res);
        }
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
