package com.garnolor.adt.task.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EwfGetHttpTask in workflow runs against a JDK HttpServer on 127.0.0.1. */
class GetHttpTaskTest {

    /**
     * JUnit creates a fresh temporary folder for each test, so out.txt, the state and the logs of
     * one test never reach another.
     */
    @TempDir
    File dir;

    private HttpServer server;
    private String base;
    /** Requests seen: method, Authorization header, X-Test header, body. */
    private final List<String> seen = new ArrayList<String>();
    /** The next this many requests to /flaky get 503. */
    private final AtomicInteger failures = new AtomicInteger();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; base reads it back once the server has started,
        // so tests never fight over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The server adds from its own thread while the test reads after the run, so every add
            // holds the list's lock.
            synchronized (seen) {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                        + ex.getRequestHeaders().getFirst("X-Test") + " " + body);
            }
            // The check uses the value before decrementing, so failures set to 2 gives 503 to
            // exactly the first two /flaky requests and 200 to every later one, even as the
            // counter goes below zero.
            boolean fail = ex.getRequestURI().getPath().equals("/flaky") && failures.getAndDecrement() > 0;
            // Even a 503 reply carries a body; a test that runs out of retries checks that out.txt
            // is never created from it.
            byte[] reply = ("reply to " + ex.getRequestMethod() + " " + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(fail ? 503 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * The 'web' resource carries credentials and 'flaky' has none; attributes and content are
     * spliced into the executable element as given.
     */
    private EwfExecutionStatus run(String attributes, String content) throws Exception {
        return NetRuns.run(dir, "<urlResources>"
                + "<item name='web' url='" + base + "/page' user='ann' password='secret'/>"
                + "<item name='flaky' url='" + base + "/flaky'/></urlResources>",
                "<executable class='com.garnolor.adt.task.exec.EwfGetHttpTask' fileName='out.txt' pollingInterval='10' "
                        + attributes + ">" + content + "</executable>");
    }

    private static String named(String name) {
        return "<urlResource class='com.garnolor.adt.task.base.URLResourceBean' urlResourceName='" + name + "'/>";
    }

    private String out() {
        return NetRuns.read(new File(dir, "out.txt"));
    }

    @Test
    void getsNamedResourceWithBasicAuthIntoFile() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("", named("web")));
        assertEquals("reply to GET ", out());
        // Absent headers print as null and a GET sends an empty body; the Basic value is built
        // from the 'web' resource's user and password.
        assertEquals("[GET Basic YW5uOnNlY3JldA== null ]", seen.toString());
    }

    @Test
    void postsFormParametersAndHeadersToUrlExpression() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("usePostMethod='true'",
                "<urlResource class='com.garnolor.adt.task.base.URLExpression' url=\"'" + base + "/form'\"/>"
                        + "<httpHeaders><parameters><item name='X-Test' expression=\"'h' + 1\"/></parameters></httpHeaders>"
                        + "<postParams><parameters><item name='a' expression=\"'x y'\"/></parameters></postParams>"));
        assertEquals("reply to POST a=x+y", out());
        // 'x y' arrives form-encoded as x+y; a URLExpression has no credentials, so no
        // Authorization header is sent.
        assertEquals("[POST null h1 a=x+y]", seen.toString());
    }

    @Test
    void retriesUntilHttp200() throws Exception {
        failures.set(2);
        // retry='2' allows two more attempts after the first: two 503 replies, then a 200, for 3
        // requests in all.
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("retry='2'", named("flaky")));
        assertEquals(3, seen.size());
        assertEquals("reply to GET ", out());
        assertTrue(NetRuns.log(dir).contains("Server replied HTTP code: 503"));
    }

    @Test
    void failsWhenRetriesRunOut() throws Exception {
        failures.set(2);
        // retry='1' gives 2 requests, and both get 503, so the task fails and writes no file.
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, run("retry='1'", named("flaky")));
        assertEquals(2, seen.size());
        assertFalse(new File(dir, "out.txt").exists());
        assertTrue(NetRuns.log(dir).contains("Number of attempts exceeded retry parameter(1)."));
    }

    @Test
    void unknownResourceNameFailsWithoutRequest() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, run("", named("nope")));
        assertTrue(seen.isEmpty());
        assertTrue(NetRuns.log(dir).contains("unknown URL resource"), NetRuns.log(dir));
    }

    @Test
    void authorizationHeaderBesideResourceCredentialsFails() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, run("", named("web")
                + "<httpHeaders><parameters><item name='Authorization' expression=\"'Bearer x'\"/></parameters></httpHeaders>"));
        // The clash between a header and resource credentials is found before any request is made.
        assertTrue(seen.isEmpty());
        assertTrue(NetRuns.log(dir).contains("Authorization definition is ambiguous"));
    }
}
