/*
 * Stands for: the app's comic server (comic/animation catalogue API, comment API, member sign-in API,
 * people sync API, ads, app config, server time) and the S3 endpoint used for log upload. The real
 * server can't be had; this is a small working replacement on the JDK's com.sun.net.httpserver that
 * serves the data set in stubs/data (or -Dstubserver.data=DIR) and keeps what clients send in memory.
 *
 * Routing is by the tail of the path, so any API path prefix chosen in config.ApiConfig works.
 * Use: StubServer s = StubServer.start(0); s.port(); s.stop();  or  java stubserver.StubServer 8765
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<Route>();
    final StubData data;
    final StubState state;
    private final S3Endpoint s3;

    private StubServer(int port, File dataDir) throws IOException {
        data = new StubData(dataDir);
        state = new StubState(data);
        new CatalogRoutes(this).register();
        new CommunityRoutes(this).register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        s3 = new S3Endpoint(state, 0);
    }

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, findDataDir());
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Port of the S3-compatible endpoint (log upload; path-style bucket/key). */
    public int s3Port() {
        return s3.port();
    }

    public String s3BaseUrl() {
        return "http://127.0.0.1:" + s3Port();
    }

    public void stop() {
        s3.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = start(port);
        System.out.println("stub server on " + s.baseUrl() + " (S3 endpoint " + s.s3BaseUrl() + "), data " + s.data.dir);
    }

    static File findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null && prop.length() > 0) {
            return new File(prop);
        }
        File dir = new File("stubs/data");
        if (!dir.isDirectory() && new File("../stubs/data").isDirectory()) {
            dir = new File("../stubs/data");
        }
        return dir;
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        void handle(Req req, Matcher m) throws Exception;
    }

    static final class Route {
        final String methods;
        final Pattern pattern;
        final Handler handler;

        Route(String methods, Pattern pattern, Handler handler) {
            this.methods = methods;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /**
     * Adds a route. tail is a regex for the end of the path (no leading slash); anything may stand
     * before it (the API prefixes). methods is e.g. "GET" or "GET,POST".
     */
    void route(String methods, String tail, Handler handler) {
        routes.add(new Route("," + methods + ",", Pattern.compile("^(?:.*/)?" + tail + "$"), handler));
    }

    /** Adds a route whose regex must match the whole path. */
    void routeExact(String methods, String regex, Handler handler) {
        routes.add(new Route("," + methods + ",", Pattern.compile(regex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Req req = null;
        try {
            req = new Req(exchange);
            String method = req.method.equals("HEAD") ? "GET" : req.method;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (m.matches()) {
                    pathKnown = true;
                    if (r.methods.contains("," + method + ",") || r.methods.contains(",*,")) {
                        r.handler.handle(req, m);
                        if (!req.sent) {
                            req.error(500, "no answer");
                        }
                        return;
                    }
                }
            }
            if (pathKnown) {
                req.error(405, "method not allowed");
            } else {
                req.error(404, "not found: " + req.path);
            }
        } catch (HttpError e) {
            if (req != null && !req.sent) {
                req.error(e.status, e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (req != null && !req.sent) {
                req.error(500, String.valueOf(e));
            }
        } finally {
            exchange.close();
        }
    }

    /** Thrown by handlers to answer with an error status. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---------------------------------------------------------------- request / response

    static final class Req {
        final HttpExchange ex;
        final String method;
        /** Decoded path with doubled slashes collapsed and no trailing slash. */
        final String path;
        final String rawPath;
        final String rawQuery;
        final Map<String, String> query;
        private byte[] body;
        private Map<String, String> form;
        boolean sent;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.rawPath = ex.getRequestURI().getRawPath();
            String p = ex.getRequestURI().getPath();
            p = p.replaceAll("/{2,}", "/");
            while (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.query = parseForm(rawQuery);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return query.get(name);
        }

        String param(String name, String def) {
            String v = query.get(name);
            return v == null || v.length() == 0 ? def : v;
        }

        int intParam(String name, int def) {
            String v = query.get(name);
            if (v == null) {
                return def;
            }
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double doubleParam(String name, double def) {
            String v = query.get(name);
            if (v == null) {
                return def;
            }
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        byte[] body() throws IOException {
            if (body == null) {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** Form fields of an x-www-form-urlencoded body (empty for other bodies). */
        Map<String, String> form() throws IOException {
            if (form == null) {
                String type = header("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                    form = new LinkedHashMap<String, String>();
                } else {
                    form = parseForm(bodyText());
                }
            }
            return form;
        }

        String field(String name) throws IOException {
            return form().get(name);
        }

        /** The token of an "Authorization: token X" header, or null. */
        String token() {
            String auth = header("Authorization");
            if (auth == null) {
                return null;
            }
            auth = auth.trim();
            if (auth.regionMatches(true, 0, "token ", 0, 6)) {
                auth = auth.substring(6).trim();
            }
            return auth.length() == 0 || auth.equals("null") ? null : auth;
        }

        /** scheme://host:port: the host name the client addressed, this server's own port. */
        String base() {
            String host = header("Host");
            if (host == null || host.length() == 0) {
                host = "127.0.0.1";
            }
            return "http://" + host.replaceFirst(":\\d*$", "") + ":" + ex.getLocalAddress().getPort();
        }

        /** This request's URL with one query parameter set to a new value. */
        String urlWith(String name, String value) {
            StringBuilder q = new StringBuilder();
            boolean found = false;
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    if (part.length() == 0) {
                        continue;
                    }
                    String key = part.contains("=") ? part.substring(0, part.indexOf('=')) : part;
                    if (key.equals(name)) {
                        if (found) {
                            continue;
                        }
                        part = name + "=" + enc(value);
                        found = true;
                    }
                    q.append(q.length() == 0 ? "" : "&").append(part);
                }
            }
            if (!found) {
                q.append(q.length() == 0 ? "" : "&").append(name).append("=").append(enc(value));
            }
            return base() + rawPath + "?" + q;
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", contentType);
            boolean head = method.equals("HEAD");
            ex.sendResponseHeaders(status, head || status == 204 || bytes.length == 0 ? -1 : bytes.length);
            if (!head && status != 204) {
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }

        void json(int status, JsonNode node) throws IOException {
            send(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
        }

        void json(JsonNode node) throws IOException {
            json(200, node);
        }

        void text(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String message) throws IOException {
            ObjectNode o = JSON.createObjectNode();
            o.put("detail", message);
            o.put("status", status);
            json(status, o);
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null) {
            return map;
        }
        for (String part : s.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            k = dec(k);
            if (!map.containsKey(k)) {
                map.put(k, dec(v));
            }
        }
        return map;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return JSON.createArrayNode();
    }

    static HttpError fail(int status, String message) {
        return new HttpError(status, message);
    }

    /** page (1-based) of a list, clamped to at least 1. */
    static <T> List<T> page(List<T> all, int page, int size) {
        if (size <= 0) {
            size = all.size() == 0 ? 1 : all.size();
        }
        int from = (Math.max(page, 1) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static int pageCount(int total, int size) {
        if (size <= 0) {
            return total > 0 ? 1 : 0;
        }
        return (total + size - 1) / size;
    }
}
