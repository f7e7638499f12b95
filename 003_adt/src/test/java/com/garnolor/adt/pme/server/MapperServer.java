package com.garnolor.adt.pme.server;

import com.garnolor.dqc.server.bin.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The host server stand-in started in-process (port 0) on a server configuration naming the
 * service mapper component, with HTTP helpers for SOAP posts and GETs. Its log is captured.
 */
final class MapperServer implements AutoCloseable {

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    final File dir;
    final ServerMain server;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    /** Writes dir/server.xml with the component (attributes and inner XML given) and starts the server. */
    MapperServer(File dir, String componentInner, String users) throws Exception {
        this.dir = dir;
        write(dir, "server.xml", "<serverConfiguration port='0'>" + users
                + "<components><item class='com.garnolor.adt.pme.server.ServiceMapperComponent' configFolder='services'>"
                + componentInner + "</item></components></serverConfiguration>");
        System.setOut(new PrintStream(log, true));
        try {
            server = new ServerMain(new File(dir, "server.xml"));
        } catch (Exception e) {
            System.setOut(stdout);
            throw e;
        }
    }

    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A service definition file services/name.serviceDefinition. */
    static void service(File dir, String file, String name, String implementation) throws IOException {
        write(dir, "services/" + file + ".serviceDefinition", "<service name='" + name + "'>" + implementation + "</service>");
    }

    static String envelope(String ns, String payload) {
        return "<soap:Envelope xmlns:soap='" + ns + "'><soap:Body>" + payload + "</soap:Body></soap:Envelope>";
    }

    String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    /** POST of a SOAP 1.1 envelope (action in the SOAPAction header, may be null). */
    Answer post11(String path, String action, String payload, String user) throws IOException {
        return request("POST", path, "text/xml; charset=utf-8", action, envelope(SOAP11, payload), user);
    }

    /** POST of a SOAP 1.2 envelope (action as content type parameter, may be null). */
    Answer post12(String path, String action, String payload) throws IOException {
        return request("POST", path, "application/soap+xml; charset=utf-8" + (action == null ? "" : "; action=\"" + action + "\""), null,
                envelope(SOAP12, payload), null);
    }

    Answer get(String pathAndQuery) throws IOException {
        return request("GET", pathAndQuery, null, null, null, null);
    }

    /** One HTTP exchange with 127.0.0.1; user is "name:password" for basic auth, or null. */
    Answer request(String method, String path, String contentType, String action, String body, String user) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getServerPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (action != null) {
            c.setRequestProperty("SOAPAction", "\"" + action + "\"");
        }
        if (body != null) {
            c.setDoOutput(true);
            if (contentType != null) {
                c.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        if (is != null) {
            is.close();
        }
        return new Answer(status, c.getHeaderField("Content-Type"), c.getHeaderField("correlationId"), text);
    }

    @Override
    public void close() {
        try {
            server.stop();
        } finally {
            System.setOut(stdout);
        }
    }

    /** Status, content type, correlation id header and body of an answer. */
    static final class Answer {
        final int status;
        final String contentType;
        final String correlationId;
        final String body;

        Answer(int status, String contentType, String correlationId, String body) {
            this.status = status;
            this.contentType = contentType;
            this.correlationId = correlationId;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + contentType + " cid=" + correlationId + "\n" + body;
        }
    }
}
