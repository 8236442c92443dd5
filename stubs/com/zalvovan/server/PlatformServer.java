/*
 * Stand-in for the platform's servers (gateway, sign-in, channels, profile, terms, logs, push,
 * purchases, crash reports, ...), which can't be had here: one plain HTTP server on 127.0.0.1, on
 * an ephemeral port, started by the example and by the tests. Each part of the SDK adds the paths
 * its jobs call (the *Paths classes beside this one); every answer is built from the request and
 * from what the server was sent before, kept in memory.
 */
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class PlatformServer {
    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        public String remoteAddress;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** A header, by its name in any case. */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }

        /** The body as JSON, or an empty object when it is none. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A form field of a url-encoded body, or a query parameter. */
        public String field(String name) {
            Map<String, String> form = parseQuery(body);
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=UTF-8", String.valueOf(json));
        }

        public static Response json(Object json) {
            return json(200, json);
        }

        public static Response html(String html) {
            return new Response(200, "text/html; charset=UTF-8", html);
        }

        /** A plain page with that title and body. */
        public static Response page(String title, String body) {
            return html("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private static PlatformServer running;

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** The gateway's constants: each part puts the URLs of its paths here. */
    public final Map<String, String> constants = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The server of this process, started on first use. */
    public static synchronized PlatformServer start() throws IOException {
        if (running == null) {
            running = new PlatformServer();
            // Each part's paths, as the parts join the build.
            GatewayPaths.install(running);
            AuthPaths.install(running);
            ChannelPaths.install(running);
            LogPaths.install(running);
            CrashPaths.install(running);
            ProfilePaths.install(running);
            WebViewPaths.install(running);
            BillingPaths.install(running);
            EmailReviewPaths.install(running);
            YoutubeRewardPaths.install(running);
            WebView2Paths.install(running);
            PushPaths.install(running);
            TermsPaths.install(running);
        }
        return running;
    }

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Adds a path: {@code route("GET", "/profile/v1/players/{playerId}", handler)}; the values of the
     * {name} segments reach the handler in Request.params. A method of "*" takes any method.
     */
    public void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        routes.add(0, new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    /** The requests received so far whose path starts with the prefix, oldest first. */
    public List<Request> received(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) if (r.path.startsWith(pathPrefix)) list.add(r);
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if ("gzip".equalsIgnoreCase(encoding)) raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), new String(raw, StandardCharsets.UTF_8));
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(h.getKey(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            request.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            received.add(request);
            response = dispatch(request);
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        byte[] out = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Response dispatch(Request request) throws Exception {
        for (Route route : routes) {
            if (!route.method.equals("*") && !route.method.equalsIgnoreCase(request.method)) continue;
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) continue;
            for (int i = 0; i < route.names.size(); i++) request.params.put(route.names.get(i), m.group(i + 1));
            return route.handler.handle(request);
        }
        return new Response(404, "text/plain", "no path " + request.path);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
