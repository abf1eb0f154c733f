/*
 * Stand-in for the servers the app names (cloud config, resource and download hosts, the passport server):
 * a small HTTP server on loopback. Unrouted paths are served as files from a folder (Last-Modified,
 * If-Modified-Since -> 304, Range); other parts register JSON routes on it. pointHostsHere() sets the
 * "app.hosts" setting (HostSettings) so that the hosts the code names reach this server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Runs a JDK HttpServer on a free loopback port with a cached thread pool, and any path without
 * its own route is served from root by serveFile. pointHostsHere appends host=url pairs to the
 * app.hosts system property, and stop clears that property entirely, including any value set
 * before this server started.
 */
public final class StandInServer {
    private final HttpServer server;
    private final File root;

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** Starts a server on a free loopback port that serves the files under root. */
    public static StandInServer start(File root) throws IOException {
        return new StandInServer(root);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File root() {
        return root;
    }

    /** Answers requests under the path with the handler instead of files. */
    public StandInServer route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        return this;
    }

    /** Points the hosts at this server through the "app.hosts" setting. */
    public StandInServer pointHostsHere(String... hosts) {
        StringBuilder setting = new StringBuilder(System.getProperty("app.hosts", ""));
        for (String host : hosts) {
            if (setting.length() > 0) {
                setting.append(',');
            }
            setting.append(host).append('=').append(url());
        }
        System.setProperty("app.hosts", setting.toString());
        return this;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("app.hosts");
    }

    /** The query and (form-encoded) body parameters of a request. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long modified = file.lastModified() / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && http.parse(since).getTime() >= modified) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        } catch (java.text.ParseException ignored) {
            // an unreadable date asks for the whole file
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only an open-ended range such as bytes=100- is honoured. Other forms, such as
        // bytes=0-99, bytes=-500 or several ranges, are ignored and the whole file comes back with
        // status 200. HTTP servers may answer those forms with 206 and the requested part.
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), file.length());
        }
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length() - start;
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, head || length == 0 ? -1 : length);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        exchange.close();
    }
}
