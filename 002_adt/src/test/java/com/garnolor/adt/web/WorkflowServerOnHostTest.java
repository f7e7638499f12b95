package com.garnolor.adt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.runtime.IWorkflowInvocationService;
import com.garnolor.adt.services.IRemoteWorkflowService;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.garnolor.dqc.server.bin.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
