package com.garnolor.adt.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnolor.adt.notification.config.NotificationJobLoader;
import com.garnolor.adt.notification.server.NotificationEnvironment;
import com.garnolor.adt.scheduler.persister.FileStateResultPersister;
import com.garnolor.adt.web.SourceConfigBean;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultFileSystem;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.mmm.external.events.client.Event;
import com.garnolor.mmm.external.events.client.EventServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Notification jobs behind the component's stop: .noth files, subscriptions to the event server
 * named by the one2 configuration, the job started per batch, and acks.
 */
class NotificationTest {

    @TempDir
    File root;

    /**
     * The random path gives each test instance its own URL, so the server EventServer.forUrl
     * returns for it is not shared with another test.
     */
    private final String apiUrl = "http://127.0.0.1/" + UUID.randomUUID() + "/graphql";
    private NotificationHandlerServerComponentInstance component;
    private NotificationJobLoader loader;

    @Test
    void eventsStartTheJobWithEventVariables() throws Exception {
        // The quoted here-doc ('END') keeps the shell from expanding the event text that replaces
        // the $%...% variables; &lt;&lt; is << escaped for XML.
        write("ev.noth", "<notificationHandler serverName='one'><subscription entityType='table' chunkSize='2' chunkMaxDelay='3000'/>"
                + "<job class='com.garnolor.adt.scheduler.job.RunShellScriptJob'>"
                + "<command>cat &lt;&lt;'END'\n$%ewf_NotificationEvents%\n$%ewf_NotificationEventsJson%\nEND</command></job></notificationHandler>");
        start();
        NotificationJobInfo job = loader.getJobInfoById("main:ev.noth");
        assertTrue(job.isOk(), Arrays.toString(job.getErrors()));
        // a missing subscription id is generated and written back, so the server subscription survives restarts
        String subscriptionId = job.getSubscription().getSubscriptionId();
        assertTrue(read(new File(root, "jobs/ev.noth")).contains("subscriptionId=\"" + subscriptionId + "\""));

        ActiveSubscription subscription = new ActiveSubscription(component, job);
        subscription.start();
        assertTrue(subscription.isRunning(), Arrays.toString(job.getErrors()));
        try {
            EventServer server = EventServer.forUrl(apiUrl);
            UUID table = UUID.randomUUID();
            Event first = server.publish(table, "table", "CHANGED", null, "ann");
            server.publish(UUID.randomUUID(), "column", "CHANGED", null, "ann");
            // The filter matches the entity type without regard to case, so this event joins the
            // first; the column event (id 2) is left out and chunkSize 2 fills the batch with ids
            // 1 and 3.
            Event third = server.publish(table, "TABLE", "DELETED", null, "bob");

            File stdout = new File(root, "res/exec_1_main@ev.noth/stdout.log");
            // both logs done: the empty stderr.log is removed at its end
            waitFor(() -> read(stdout).contains("Finished!") && !new File(stdout.getParentFile(), "stderr.log").exists());
            String[] lines = read(stdout).trim().split("\n");
            // Events are "id,timestamp,type,entityType,entityId" joined by ';'; 11 is the length
            // of "Starting...".
            assertEquals("1," + first.getTimestamp() + ",CHANGED,table," + table + ";3," + third.getTimestamp() + ",DELETED,TABLE," + table,
                    lines[0].substring(lines[0].indexOf("Starting...") + 11));
            JsonNode json = new ObjectMapper().readTree(lines[1]);
            assertEquals(2, json.size());
            assertEquals(3, json.get(1).get("id").asLong());
            assertEquals(first.getTimestamp().toString(), json.get(0).get("timestamp").asText());
            assertEquals("bob", json.get(1).get("author").asText());
            // The .sjr history line starts with the job id and exec id 1.
            waitFor(() -> read(new File(root, "res/main@ev.noth.sjr")).startsWith("main:ev.noth;1;"));
        } finally {
            subscription.stop();
        }
    }

    @Test
    void batchesAreAckedToTheServerInOrder() throws Exception {
        // ackLimit 2 allows at most two unacked batches out; chunkSize 1 makes each event its own
        // batch and its own job run.
        write("ack.noth", "<notificationHandler serverName='one'><subscription ackLimit='2' chunkSize='1'/>"
                + "<job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></notificationHandler>");
        start();
        ActiveSubscription subscription = new ActiveSubscription(component, loader.getJobInfoById("main:ack.noth"));
        subscription.start();
        try {
            EventServer server = EventServer.forUrl(apiUrl);
            for (int i = 0; i < 4; i++) {
                server.publish(UUID.randomUUID(), "table", "CHANGED", null, "ann");
            }
            // the ack limit lets two one-event batches out; each started a job and waits for its ack
            waitFor(() -> pending(subscription).size() == 2);
            List<ActiveSubscription.AckStatus> open = pending(subscription);
            subscription.ack(open.get(1));
            // Gives the subscription time to ack out of order, if it would.
            Thread.sleep(300);
            assertEquals(2, pending(subscription).size(), "a later batch alone is not acked to the server");
            subscription.ack(open.get(0));
            // both batches were acked at once, so both remaining events come
            waitFor(() -> pending(subscription).size() == 2 && pending(subscription).get(1).id == 4);
            assertEquals(3, pending(subscription).get(0).id);
            // the four runs end and are recorded
            waitFor(() -> read(new File(root, "res/main@ack.noth.sjr")).split("\n").length == 4 && IntStream.rangeClosed(1, 4)
                    .allMatch(i -> read(new File(root, "res/exec_" + i + "_main@ack.noth/stdout.log")).contains("Finished!")
                            && !new File(root, "res/exec_" + i + "_main@ack.noth/stderr.log").exists()));
        } finally {
            subscription.stop();
        }
    }

    @Test
    void invalidHandlersAreReported() throws Exception {
        // Cases in order: no serverName, a server absent from rt.xml, no subscription element, and
        // an entityId that is not a UUID.
        write("noserver.noth", "<notificationHandler><subscription/><job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></notificationHandler>");
        write("unknown.noth", "<notificationHandler serverName='two'><subscription/><job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></notificationHandler>");
        write("nosub.noth", "<notificationHandler serverName='one'><job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></notificationHandler>");
        write("baduuid.noth", "<notificationHandler serverName='one'><subscription entityId='x'/><job class='com.garnolor.adt.scheduler.job.RunShellScriptJob' command='true'/></notificationHandler>");
        start();
        // Errors are message keys in the $#...#$ form, not resolved text.
        assertEquals("[$#not.missingServerName#$]", errors("noserver.noth"));
        assertTrue(errors("unknown.noth").contains("two"), errors("unknown.noth"));
        assertEquals("[$#not.missingSubscription#$]", errors("nosub.noth"));
        assertTrue(errors("baduuid.noth").contains("IllegalArgumentException"), errors("baduuid.noth"));
    }

    /** Starts the component as the host server would (it stops for want of the workflow service) and loads the jobs. */
    private void start() throws Exception {
        // The one2 resource named "one" carries the event server URL; .noth files name it with
        // serverName, so "two" is unknown.
        Files.writeString(new File(root, "rt.xml").toPath(), "<runtimeConfiguration><contributedSupports><item class='com.garnolor.one2.client.config.One2Support'><resources>"
                + "<item name='one'><configuration><auth user='ewf' password='pw'/><mmm apiUrl='" + apiUrl + "'/></configuration></item>"
                + "</resources></item></contributedSupports></runtimeConfiguration>");
        ServiceRegistry registry = new ServiceRegistry();
        registry.registerService(IContributedSupportRegistry.class,
                RuntimeConfigurationHelper.createContributedSupportRegistry(RuntimeConfigurationHelper.createConfiguration(new File(root, "rt.xml"))));
        DefaultFileSystem fs = new DefaultFileSystem(new File[] {root});
        // Only getServiceRegistry and getFileSystem answer; any other method returns null, and one
        // with a primitive return type throws NullPointerException.
        IServerConfig config = (IServerConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IServerConfig.class},
                (p, m, a) -> m.getName().equals("getServiceRegistry") ? registry : m.getName().equals("getFileSystem") ? fs : null);
        SourceConfigBean source = new SourceConfigBean();
        source.setId("main");
        source.setPath("jobs");
        NotificationHandlerServerComponent bean = new NotificationHandlerServerComponent();
        bean.setSources(new SourceConfigBean[] {source});
        bean.setResourcesFolder("res");
        FileStateResultPersister persister = new FileStateResultPersister();
        bean.setResultPersister(persister);
        component = (NotificationHandlerServerComponentInstance) bean.init(config, new StdOutLogger("notification"));
        // No workflow invocation service is registered, so start must fail; the persister and
        // loader are then set up here over the component's environment.
        IllegalStateException stop = assertThrows(IllegalStateException.class, component::start);
        assertTrue(stop.getMessage().contains("cannot locate workflow invocation service"));

        NotificationEnvironment env = (NotificationEnvironment) component.getEnvironment();
        persister.initialize(env);
        loader = new NotificationJobLoader(env, persister);
    }

    private String errors(String file) {
        return Arrays.toString(loader.getJobInfoById("main:" + file).getErrors());
    }

    private static List<ActiveSubscription.AckStatus> pending(ActiveSubscription as) {
        synchronized (as) {
            List<ActiveSubscription.AckStatus> out = new ArrayList<>();
            // ackChain is the sentinel of a circular list: the walk starts after it and stops on
            // reaching it again, so an empty chain gives an empty list.
            for (ActiveSubscription.AckStatus s = as.ackChain.next; s != as.ackChain; s = s.next) {
                out.add(s);
            }
            return out;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls of 50 ms, about 5 s; the check after the loop lets a condition met on
        // the last poll pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 5 s");
    }

    private void write(String name, String text) throws Exception {
        File f = new File(root, "jobs/" + name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    private static String read(File f) {
        try {
            // A file not yet written reads as "", so waitFor can poll for files the run has not
            // created.
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (java.io.IOException e) {
            // Wrapped because read is called inside BooleanSupplier lambdas, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
