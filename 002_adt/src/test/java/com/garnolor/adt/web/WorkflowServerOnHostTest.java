package com.garnolor.adt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.services.RpcWorkflowService;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.adt.tools.EwfLeveledLogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.server.bin.ServerMain;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/** The workflow server component and the onlinectl commands on the host server stand-in. */
class WorkflowServerOnHostTest {

    @TempDir
    File dir;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the server on the configuration, runs the onlinectl lines (exit codes returned), stops it. */
    private int[] onServer(String sources, String... lines) throws Exception {
        File cfg = WorkflowRuns.write(dir, "server.xml", "<serverConfiguration><components><item class='com.garnolor.adt.web.WorkflowServerComponent'>"
                + "<sources>" + sources + "</sources><stateStorageProvider class='com.garnolor.adt.runtime.state.storage.FileStateStorageProvider'/>"
                + "</item></components></serverConfiguration>");
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        ServerMain server = new ServerMain(cfg);
        try {
            assertNull(server.getServiceRegistry().findService(IWorkflowInvocationService.class));
            assertNull(server.getNamingContainer().lookup(IRemoteWorkflowService.class));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getServerPort() + "/runWorkflow?id=wf1").openConnection();
            assertEquals(404, c.getResponseCode());
            int[] codes = new int[lines.length];
            for (int i = 0; i < lines.length; i++) {
                codes[i] = server.command(lines[i]);
            }
            return codes;
        } finally {
            server.stop();
            System.setOut(out);
        }
    }

    @Test
    void componentLoadedWithItsSourcesRefusesAtTheLicence() throws Exception {
        onServer("<item id='main' path='workflows'/>");

        assertTrue(log.toString().contains("component WorkflowServerComponent refused: The workflow engine is not licensed."), log.toString());
        assertFalse(new File(dir, "resources").exists()); // start, which makes the resources folder, is never reached
    }

    @Test
    void duplicateSourceIdRefusesTheComponentBeforeInit() throws Exception {
        onServer("<item id='a' path='w1'/><item id='b' path='w2'/><item id='a' path='w3'/>");

        String text = log.toString();
        assertTrue(text.contains("(sources[2].id): Workflow source id a is used more than once."), text);
        assertTrue(text.contains("component WorkflowServerComponent refused: its configuration has errors"), text);
        assertFalse(text.contains("not licensed"), text);
    }

    @Test
    void onlinectlCommandAnswersServiceNotFoundAndHelpListsIt() throws Exception {
        int[] codes = onServer("", "listWorkflows", "help", "nonsense");

        assertEquals("[18, 0, 1]", java.util.Arrays.toString(codes));
        String text = log.toString();
        assertTrue(text.contains("The workflow service was not found"), text);
        assertTrue(text.contains("Lists the workflows known to the server."), text);
    }

    /**
     * Begins behind the licence check: the component instance is allocated without running its
     * constructor, given what the constructor sets, then the licensed branch's registrations are
     * done (invocation service, listener proxy, RPC service) and it is started on the server.
     */
    private WorkflowServerComponentInstance behindTheCheck(ServerMain server, String storage) throws Exception {
        WorkflowServerComponent bean = new WorkflowServerComponent();
        BeanUtil.setUpBean(bean, new ByteArrayInputStream(("<item><sources><item id='mine' path='workflows'/></sources>" + storage + "</item>")
                .getBytes(StandardCharsets.UTF_8)));
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        WorkflowServerComponentInstance wsc = (WorkflowServerComponentInstance) ((Unsafe) unsafe.get(null)).allocateInstance(WorkflowServerComponentInstance.class);
        set(BaseServerComponentInstance.class, wsc, "config", bean);
        set(BaseServerComponentInstance.class, wsc, "logger", new EwfLeveledLogger(new StdOutLogger("WorkflowServerComponent"), bean.getLogLevel()));
        set(WorkflowServerComponentInstance.class, wsc, "configBean", bean);
        set(WorkflowServerComponentInstance.class, wsc, "stateStorageProvider", bean.getStateStorageProvider());
        set(WorkflowServerComponentInstance.class, wsc, "serverConfig", server);
        set(WorkflowServerComponentInstance.class, wsc, "wfCachesById", new HashMap<>());
        WorkflowServerComponentInstance.WorkflowInvocationService invocation = wsc.new WorkflowInvocationService(wsc);
        server.getServiceRegistry().registerService(IWorkflowInvocationService.class, invocation);
        Constructor<?> proxy = Class.forName(WorkflowServerComponentInstance.class.getName() + "$SafeComponentListenerProxy")
                .getDeclaredConstructor(WorkflowServerComponentInstance.class);
        proxy.setAccessible(true);
        set(WorkflowServerComponentInstance.class, wsc, "listenersProxy", proxy.newInstance(wsc));
        server.getNamingContainer().registerService(IRemoteWorkflowService.class, new RpcWorkflowService(wsc, invocation));
        wsc.start();
        return wsc;
    }

    private static void set(Class<?> type, Object target, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private ServerMain server(String runtime) throws Exception {
        WorkflowRuns.write(new File(dir, "workflows"), "greet.ewf", "<workflow name='greet'><variables><input><item name='who'/></input></variables><tasks>"
                + "<task id='hello'><executable class='com.garnolor.adt.task.exec.EwfShellScriptTask' command='echo hello $#{who}'/></task>"
                + "<task id='reload'><executable class='com.garnolor.adt.dqc.tasks.EwfReloadVfsTask'/></task>"
                + "</tasks><links><link from='hello' to='reload'/></links></workflow>");
        System.setOut(new PrintStream(log, true));
        return new ServerMain(WorkflowRuns.write(dir, "server.xml", "<serverConfiguration>" + runtime + "</serverConfiguration>"));
    }

    private String get(ServerMain server, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getServerPort() + path).openConnection();
        return c.getResponseCode() + (c.getResponseCode() == 200 ? " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
    }

    /** A run's end is reported before its last state is saved: waits for the stored final state. */
    private static void assertStoredFinishedOk(WorkflowServerComponentInstance wsc, String id) throws InterruptedException {
        for (int i = 0; i < 100 && wsc.getStateStorageProvider().getInstanceState(id) != EwfExecutionStatus.FINISHED_OK; i++) {
            Thread.sleep(50);
        }
        assertEquals(EwfExecutionStatus.FINISHED_OK, wsc.getStateStorageProvider().getInstanceState(id));
    }

    @Test
    void behindTheCheckWorkflowsRunByOnlinectlAndHttp() throws Exception {
        PrintStream out = System.out;
        ServerMain server = server("");
        WorkflowServerComponentInstance wsc = behindTheCheck(server, "<stateStorageProvider class='com.garnolor.adt.runtime.state.storage.FileStateStorageProvider'/>");
        try {
            assertEquals(0, server.command("listWorkflows"));
            assertEquals(0, server.command("executeWorkflow mine:greet.ewf who=you"));
            assertTrue(get(server, "/runWorkflow?id=mine:greet.ewf&vars.who=web").startsWith("200 {\"id\":\"mine:greet.ewf\",\"instanceId\":"));
            assertEquals(0, server.command("waitForWorkflowCompletion mine:greet.ewf"));
            assertStoredFinishedOk(wsc, "2");
            assertEquals("412", get(server, "/runWorkflow?id=mine:greet.ewf"));
            assertEquals("404", get(server, "/runWorkflow?id=mine:nothing.ewf"));
            WorkflowRuns.write(new File(dir, "workflows"), "broken.ewf", "<workflow name='broken'><tasks>");
            assertTrue(get(server, "/console/wfConfigs/").contains("mine:broken.ewf"));
        } finally {
            wsc.stop();
            server.stop();
            System.setOut(out);
        }
        String text = log.toString();
        assertTrue(text.contains("    mine:greet.ewf greet"), text);
        assertTrue(text.contains("file system reloaded by system"), text); // the reload task on the server's VFS service
    }

    @Test
    void behindTheCheckRunsAreStoredInTheDatabaseAndListedAfterANewStart() throws Exception {
        PrintStream out = System.out;
        String runtime = "<runtimeConfiguration><dataSources><item name='wfdb' driverClass='org.h2.Driver' url='jdbc:h2:file:" + dir + "/wfdb' user='sa' password=''/>"
                + "</dataSources></runtimeConfiguration>";
        String results = "";
        try {
            for (int start = 0; start < 2; start++) {
                ServerMain server = server(runtime);
                WorkflowServerComponentInstance wsc = behindTheCheck(server,
                        "<stateStorageProvider class='com.garnolor.adt.runtime.state.storage.DbStateStorageProvider' dataSource='wfdb'/>");
                try {
                    results = get(server, "/console/wfConfigs/mine%3Agreet.ewf/results/");
                    assertEquals(0, server.command("executeWorkflow mine:greet.ewf who=db" + start));
                    assertStoredFinishedOk(wsc, String.valueOf(100 * (start + 1)));
                } finally {
                    wsc.stop();
                    server.stop();
                }
            }
        } finally {
            System.setOut(out);
        }
        String text = log.toString();
        assertTrue(text.contains("instance 100, STARTED") && text.contains("instance 200, STARTED"), text);
        assertEquals(7, text.split("Created table wisp_").length - 1, text); // the second start finds the tables
        assertFalse(text.contains("Upgrading"), text);
        assertTrue(results.contains("results/100/"), results); // the first start's run, read back by the second
    }
}
