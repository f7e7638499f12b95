package com.garnolor.adt.pme.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SOAP peer on 127.0.0.1 (JDK HttpServer) for outbound calls. It answers in the SOAP version of
 * the request: payload {@code <fail/>} gets a fault (500), {@code <slow/>} waits 1.5 s, any other
 * payload {@code <x sku='v'>} gets {@code <r:res n='x' sku='v' extra='1'><r:child/></r:res>}.
 * Path /secure wants basic auth u:p (401 with a challenge otherwise). It keeps the last request.
 */
final class SoapPeer implements AutoCloseable {

    /**
     * Finds the first element after the tag whose name ends in Body. Group 1 is its local name
     * without prefix, and group 2 is its attribute text. For <soap:Body><x sku='1'/> that gives
     * "x" and " sku='1'/".
     */
    private static final Pattern PAYLOAD = Pattern.compile("Body[^>]*>\\s*<(?:\\w+:)?(\\w+)([^>]*)>");
    /**
     * Takes the sku value up to the next quote of either kind, so sku='a' gives "a".
     */
    private static final Pattern SKU = Pattern.compile("sku=['\"]([^'\"]*)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * These fields are written by executor threads and read by the test thread, hence volatile.
     * They describe the last request that passed the auth check.
     */
    volatile String contentType;
    volatile String soapAction;
    volatile String correlationId;
    volatile String authorization;
    volatile String body;
    volatile int calls;

    SoapPeer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only /secure checks the header, and it must match this exact value. Every other path
        // answers without auth.
        if (ex.getRequestURI().getPath().equals("/secure") && !("Basic dTpw".equals(auth))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"peer\"");
            // Length -1 sends the 401 with no body. The request is neither recorded nor counted.
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        calls++;
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
        correlationId = ex.getRequestHeaders().getFirst("correlationId");
        authorization = auth;
        body = in;
        // A missing or other Content-Type falls back to SOAP 1.1.
        boolean soap12 = contentType != null && contentType.startsWith("application/soap+xml");
        String ns = soap12 ? MapperServer.SOAP12 : MapperServer.SOAP11;
        Matcher m = PAYLOAD.matcher(in);
        String name = m.find() ? m.group(1) : "none";
        Matcher sku = SKU.matcher(m.group(2));
        String out;
        int status = 200;
        if (name.equals("fail")) {
            status = 500;
            out = soap12 ? "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text>peer broke</soap:Text></soap:Reason></soap:Fault>"
                    : "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>peer broke</faultstring></soap:Fault>";
        } else {
            if (name.equals("slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag. close() interrupts workers, which ends this wait
                    // early.
                    Thread.currentThread().interrupt();
                }
            }
            // A payload without sku gives sku=''. The merge test relies on this.
            out = "<r:res xmlns:r='urn:r' n='" + name + "' sku='" + (sku.find() ? sku.group(1) : "") + "' extra='1'><r:child/></r:res>";
        }
        byte[] bytes = MapperServer.envelope(ns, out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        // stop(0) does not wait for open exchanges. shutdownNow then interrupts the workers,
        // including one sleeping on <slow/>.
        server.stop(0);
        executor.shutdownNow();
    }
}
