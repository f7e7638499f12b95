// Stand-in for the host platform's HTTP server and web console: the JDK HttpServer on 127.0.0.1, handlers by path prefix, console pages as plain HTML.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.server.ServerRuntimeException;
import com.garnolor.dqc.web.AuthorizationException;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IListenerProxy;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.AbstractPageElement;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One plain-HTTP listener named {@value #LISTENER}: listener names "all" or a comma list holding it
 * reach it; handlers asked for the secure (TLS) variant are not served, as there is none. A request
 * goes to the handler with the longest registered path that is the request path or a folder of it;
 * the console path serves the registered pages the same way, inside one form, with the menu above
 * and {@code $#key#$} markers replaced from the messages.
 */
public class ServerHttp implements IHttpDispatcher, IWebConsole {
    static final String LISTENER = "http";
    private static final Pattern MARKER = Pattern.compile("\\$#(.+?)#\\$");

    private final Map<String, IWebRequestHandler> handlers = new HashMap<String, IWebRequestHandler>();
    private final Map<String, IPageHandler> pages = new HashMap<String, IPageHandler>();
    private final Map<String, List<String[]>> menu = new LinkedHashMap<String, List<String[]>>();
    private final String consolePath;
    private final IMessageResources messages;
    private final Function<String, IIdentity> users;
    private final ILogger logger;
    private final HttpServer server;
    private final ExecutorService executor;

    /**
     * @param users gives the identity for an Authorization header value (null header: anonymous), or null when refused
     */
    public ServerHttp(int port, String consolePath, IMessageResources messages, Function<String, IIdentity> users, ILogger logger)
            throws IOException {
        this.consolePath = trimSlash(consolePath);
        this.messages = messages;
        this.users = users;
        this.logger = logger;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-worker");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String trimSlash(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static boolean names(String listenerNames) {
        if (listenerNames == null) {
            return false;
        }
        for (String n : listenerNames.split(",")) {
            if (n.trim().equals("all") || n.trim().equals(LISTENER)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addHandler(String path, boolean secure, IWebRequestHandler handler, String listenerNames) {
        if (!names(listenerNames)) {
            logger.warn("No HTTP listener '" + listenerNames + "': handler at " + path + " not served");
        } else if (!secure) {
            synchronized (handlers) {
                handlers.put(trimSlash(path), handler);
            }
        }
    }

    @Override
    public IListenerProxy createListenerProxy(String listenerNames) throws ServerRuntimeException {
        if (!names(listenerNames)) {
            throw new ServerRuntimeException("No HTTP listener matches '" + listenerNames + "'");
        }
        return new IListenerProxy() {
            @Override
            public void addHandler(String path, boolean secure, IWebRequestHandler handler) {
                ServerHttp.this.addHandler(path, secure, handler, LISTENER);
            }

            @Override
            public void removeHandler(String path) {
                synchronized (handlers) {
                    handlers.remove(trimSlash(path));
                }
            }
        };
    }

    @Override
    public void registerPageHandler(String path, IPageHandler handler) {
        synchronized (pages) {
            pages.put(trimSlash(path).substring(1), handler);
        }
    }

    @Override
    public void registerMenuItem(String groupKey, String labelKey, String path) {
        synchronized (menu) {
            menu.computeIfAbsent(groupKey, k -> new ArrayList<String[]>()).add(new String[] {labelKey, path});
        }
    }

    /** The longest key that is the path or a folder of it, or null. */
    private static String match(String path, Iterable<String> keys) {
        String best = null;
        for (String k : keys) {
            boolean hit = path.equals(k) || path.startsWith(k.endsWith("/") ? k : k + "/");
            if (hit && (best == null || k.length() > best.length())) {
                best = k;
            }
        }
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        Request request = new Request(ex);
        try {
            String path = ex.getRequestURI().getRawPath();
            request.identity = users.apply(ex.getRequestHeaders().getFirst("Authorization"));
            if (request.identity == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"server\"");
                request.setResponseStatus(401, null);
            } else if (match(path, Arrays.asList(consolePath)) != null) {
                console(request, path);
            } else {
                IWebRequestHandler handler;
                String prefix;
                synchronized (handlers) {
                    prefix = match(path, handlers.keySet());
                    handler = handlers.get(prefix);
                }
                if (handler == null) {
                    request.setResponseStatus(404, null);
                } else {
                    request.prefix = prefix;
                    handler.handleRequest(request);
                }
            }
        } catch (AuthorizationException e) {
            // A handler refused the user: 401 with a challenge when there was no login, else 403.
            if (!request.sent) {
                boolean login = ex.getRequestHeaders().getFirst("Authorization") != null;
                if (!login) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"server\"");
                }
                request.setResponseStatus(login ? 403 : 401, null);
            }
        } catch (Throwable t) {
            logger.warn("HTTP request " + ex.getRequestURI() + " failed", t);
            if (!request.sent) {
                request.setResponseStatus(500, null);
            }
        } finally {
            request.finish();
        }
    }

    private void console(Request request, String path) throws IOException {
        request.prefix = consolePath;
        String rest = path.substring(consolePath.length());
        rest = rest.startsWith("/") ? rest.substring(1) : rest;
        String page;
        IPageHandler handler;
        synchronized (pages) {
            page = rest.isEmpty() ? null : match(rest, pages.keySet());
            handler = pages.get(page);
        }
        Container container = new Container();
        if (handler != null && rest.equals(page) && "GET".equals(request.getMethod())) {
            // a page is addressed as a folder, so that its relative links stay below it
            request.setResponseHeader("Location", path + "/" + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
            request.setResponseStatus(302, null);
            return;
        } else if (handler != null) {
            request.pathInfo = rest.substring(page.length());
            if ("POST".equals(request.getMethod())) {
                handler.doPost(request, request.getParameter(FormSubmitButton.ACTION_PARAMETER), container, messages);
            } else {
                handler.doGet(request, container, messages);
            }
        } else if (!rest.isEmpty()) {
            request.setResponseStatus(404, null);
            container.addParagraph("Not found: " + rest);
        }
        if (request.sent) {
            return; // the page wrote its own response
        }
        StringBuilder html = new StringBuilder("<html><head><title>Console</title></head><body><div class=\"menu\">");
        synchronized (menu) {
            for (Map.Entry<String, List<String[]>> group : menu.entrySet()) {
                html.append("<p><b>$#").append(group.getKey()).append("#$</b>");
                for (String[] item : group.getValue()) {
                    html.append(" | <a href=\"").append(AbstractPageElement.escape(consolePath + "/" + item[1])).append("\">$#")
                            .append(item[0]).append("#$</a>");
                }
                html.append("</p>");
            }
        }
        html.append("</div><hr/><form id=\"webConsoleForm\" method=\"post\">");
        container.render(html);
        html.append("</form></body></html>");
        Matcher m = MARKER.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(AbstractPageElement.escape(messages.getMessage(m.group(1)))));
        }
        m.appendTail(out);
        request.setResponseHeader("Content-Type", "text/html; charset=utf-8");
        try (OutputStream os = request.getOutputStream()) {
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One exchange as the handlers and pages see it; the response headers go out with the first body byte. */
    private static final class Request implements IWebRequest {
        private final HttpExchange ex;
        private final Map<String, Object> attributes = new HashMap<String, Object>();
        private MultiHashMap<String, String> parameters;
        private InputStream body;
        private IIdentity identity;
        private String prefix = "";
        private String pathInfo;
        private int status = 200;
        private boolean sent;
        private OutputStream out;

        Request(HttpExchange ex) {
            this.ex = ex;
            this.body = ex.getRequestBody();
        }

        @Override
        public String getMethod() {
            return ex.getRequestMethod();
        }

        @Override
        public String getPath() {
            return ex.getRequestURI().getRawPath();
        }

        @Override
        public String getPathInfo() {
            String info = pathInfo != null ? pathInfo : getPath().substring(prefix.length());
            return info.isEmpty() ? null : info;
        }

        @Override
        public String getPathPrefix(boolean trailingSlash) {
            return trailingSlash ? prefix + "/" : prefix;
        }

        @Override
        public String getQueryString() {
            return ex.getRequestURI().getRawQuery();
        }

        @Override
        public String getParameter(String name) {
            String[] values = getParameterValues(name);
            return values == null ? null : values[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            List<String> values = getParameters().get(name);
            return values == null ? null : values.toArray(new String[values.size()]);
        }

        /** Query parameters, then those of a form body (application/x-www-form-urlencoded), read once. */
        @Override
        public synchronized MultiHashMap<String, String> getParameters() {
            if (parameters == null) {
                parameters = new MultiHashMap<String, String>();
                parse(getQueryString());
                MimeType ct = getContentType();
                if (ct != null && ct.isOfType("application", "x-www-form-urlencoded")) {
                    try {
                        byte[] bytes = body.readAllBytes();
                        body = new ByteArrayInputStream(bytes);
                        parse(new String(bytes, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new ServerRuntimeException("Cannot read the form", e);
                    }
                }
            }
            return parameters;
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        @Override
        public String getRequestHeader(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        @Override
        public MimeType getContentType() {
            String ct = getRequestHeader("Content-Type");
            return ct == null ? null : new MimeType(ct);
        }

        @Override
        public IIdentity getUserIdentity() {
            return identity;
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public InputStream getInputStream() {
            return body;
        }

        @Override
        public OutputStream getOutputStream() {
            if (out == null) {
                out = new FilterOutputStream(ex.getResponseBody()) {
                    @Override
                    public void write(int b) throws IOException {
                        send(-2);
                        super.out.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        send(-2);
                        super.out.write(b, off, len);
                    }

                    @Override
                    public void flush() throws IOException {
                        send(-2);
                        super.out.flush();
                    }

                    /** Before the first byte nothing is sent: the status may still change (finish sends it). */
                    @Override
                    public void close() throws IOException {
                        if (sent) {
                            super.out.close();
                        }
                    }
                };
            }
            return out;
        }

        /** Sends status and headers once; -2: a body follows, -1: none. A Content-Length header set by the handler is used. */
        private void send(long length) throws IOException {
            if (sent) {
                return;
            }
            sent = true;
            String cl = ex.getResponseHeaders().getFirst("Content-Length");
            ex.getResponseHeaders().remove("Content-Length");
            if (length == -2) {
                length = cl != null ? Long.parseLong(cl.trim()) : 0;
                length = length == 0 && cl != null ? -1 : length;
            }
            ex.sendResponseHeaders(status, length);
        }

        @Override
        public void setResponseStatus(int code, String message) {
            status = code;
        }

        @Override
        public void setResponseHeader(String name, String value) {
            ex.getResponseHeaders().set(name, value);
        }

        void finish() {
            try {
                send(-1);
                ex.getResponseBody().close();
            } catch (IOException e) {
                // the client went away
            } finally {
                ex.close();
            }
        }
    }
}
