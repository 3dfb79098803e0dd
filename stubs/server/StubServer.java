/*
 * Stand-in for the app's outside services, for running and testing on this machine
 * (one plain JDK program, no libraries):
 *   - sync store and pairing mailbox (P/core/sync/SyncApi.kt)    under /sync/v1
 *   - content updates: index + package files (ContentUpdater)    under /content
 *   - app config file (P/core/appconfig/AppConfigSource.kt)      at    /app/config.json
 *   - support payments, a billing stand-in that never takes money (P/core/support/SupportApi.kt)
 *                                                                under /support/v1
 * Start:  java stubs/server/StubServer.java --port 8787 --root stubs/server/data
 *         (--port 0 takes a free port; the first line printed is "listening on http://127.0.0.1:PORT")
 * Point the app at it (writes the four URL keys to Java user preferences, where the app reads them):
 *         java stubs/server/StubServer.java --point-app http://127.0.0.1:8787
 *         (--unpoint-app removes them; -Duser.home=DIR picks another home folder's preferences)
 * Files under --root: content/*.json (packages; the index is built from their manifests, the
 * checksum from their bytes; a file NAME.sha256 beside one announces that text instead, to try a
 * refused package), app/config.json, sync/ (stored copies, written by the server).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves the sync, pairing, content, config and support routes over HTTP on the loopback address.
 * With --point-app, it instead writes the four service URL keys to Java user preferences and
 * exits; with --unpoint-app as the only argument, it removes them and exits. Every request goes
 * through one context to handle, which picks a route by path prefix and method. The IOException
 * that safe throws for a bad id or file name becomes a 500 response in main. Sync blobs and their
 * version counters live as files under the root, and store is synchronized so that each
 * conditional PUT reads and raises the counter without interleaving. Pairing mailboxes and
 * payments live only in memory maps and are gone once the process ends.
 */
public class StubServer {
    private static final String[] LEVELS = {"support_small", "support_medium", "support_large"};
    private static final long[] KOPECKS = {9900, 29900, 99900};

    private final Path root;
    private final Map<String, byte[]> pairs = new ConcurrentHashMap<>();
    private final Map<String, String> paymentsByKey = new ConcurrentHashMap<>();
    private final Map<String, String> payments = new ConcurrentHashMap<>();

    StubServer(Path root) { this.root = root; }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        if (args.length == 1 && args[0].equals("--unpoint-app")) {
            Preferences p = Preferences.userRoot();
            for (String k : new String[]{"sync_url", "support_url", "content_index_url", "app_config_url"}) p.remove(k);
            p.flush();
            System.out.println("removed the service addresses from " + System.getProperty("user.home"));
            return;
        }
        if (opts.containsKey("--point-app")) {
            String base = opts.get("--point-app").replaceAll("/+$", "");
            Preferences p = Preferences.userRoot();
            p.put("sync_url", base + "/sync/v1");
            p.put("support_url", base + "/support/v1");
            p.put("content_index_url", base + "/content/index.json");
            p.put("app_config_url", base + "/app/config.json");
            p.flush();
            System.out.println("the app in " + System.getProperty("user.home") + " now uses " + base);
            return;
        }
        int port = Integer.parseInt(opts.getOrDefault("--port", "8787"));
        Path root = Path.of(opts.getOrDefault("--root", "stubs/server/data")).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(root);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                // A bad name or a broken request; nothing more can be said once headers went out.
                try { send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/sync/v1/store/")) store(ex, method, safe(path.substring(15)));
        else if (path.startsWith("/sync/v1/pair/")) pair(ex, method, safe(path.substring(14)));
        else if (path.equals("/content/index.json") && method.equals("GET")) index(ex);
        else if (path.startsWith("/content/packages/") && method.equals("GET")) file(ex, root.resolve("content").resolve(safe(path.substring(18))), "application/json");
        else if (path.equals("/app/config.json") && method.equals("GET")) file(ex, root.resolve("app/config.json"), "application/json");
        else if (path.startsWith("/support/v1/")) support(ex, method, path.substring(11));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    // ── sync: one versioned blob per id, conditional writes by ETag ──────────────────────────

    private synchronized void store(HttpExchange ex, String method, String id) throws IOException {
        Path dir = root.resolve("sync");
        Files.createDirectories(dir);
        Path blob = dir.resolve(id), ver = dir.resolve(id + ".version");
        Long current = Files.exists(ver) ? Long.valueOf(Files.readString(ver).trim()) : null;
        switch (method) {
            case "GET" -> {
                if (current == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                ex.getResponseHeaders().set("ETag", etag(current));
                if (etag(current).equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                    send(ex, 304, null, null);
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(blob));
                }
            }
            case "PUT" -> {
                String ifNone = ex.getRequestHeaders().getFirst("If-None-Match");
                String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
                boolean refused = ("*".equals(ifNone) && current != null)
                        || (ifMatch != null && (current == null || !ifMatch.equals(etag(current))));
                if (refused) { send(ex, 412, "text/plain", new byte[0]); return; }
                long next = current == null ? 1 : current + 1;
                Files.write(blob, ex.getRequestBody().readAllBytes());
                Files.writeString(ver, Long.toString(next));
                ex.getResponseHeaders().set("ETag", etag(next));
                send(ex, 204, null, null);
            }
            case "DELETE" -> {
                Files.deleteIfExists(blob);
                Files.deleteIfExists(ver);
                send(ex, 204, null, null);
            }
            default -> send(ex, 405, "text/plain", new byte[0]);
        }
    }

    // The mailbox holds a sealed key until the other device takes it.
    private void pair(HttpExchange ex, String method, String id) throws IOException {
        switch (method) {
            case "PUT" -> { pairs.put(id, ex.getRequestBody().readAllBytes()); send(ex, 204, null, null); }
            case "GET" -> {
                byte[] data = pairs.remove(id);
                if (data == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", data);
            }
            default -> send(ex, 405, "text/plain", new byte[0]);
        }
    }

    // ── content: the index lists every package file with its manifest and SHA-256 ───────────

    private void index(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        List<String> entries = new ArrayList<>();
        Path dir = root.resolve("content");
        try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                byte[] bytes = Files.readAllBytes(f);
                Matcher m = Pattern.compile("\"manifest\"\\s*:\\s*\\{([^{}]*)}").matcher(new String(bytes, StandardCharsets.UTF_8));
                if (!m.find()) continue;
                String manifest = m.group(1);
                Path announced = f.resolveSibling(f.getFileName() + ".sha256");
                String checksum = Files.exists(announced) ? Files.readString(announced).trim()
                        : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                entries.add("{\"id\":" + field(manifest, "id") + ",\"subject\":" + field(manifest, "subject")
                        + ",\"version\":" + field(manifest, "version") + ",\"checksum\":\"" + checksum
                        + "\",\"url\":\"http://" + host + "/content/packages/" + f.getFileName() + "\"}");
            }
        }
        send(ex, 200, "application/json", ("{\"packages\":[" + String.join(",", entries) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    private static void file(HttpExchange ex, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(ex, 200, type, Files.readAllBytes(file));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    // ── support: levels, payments; no payment is ever taken, each ends canceled ─────────────

    private void support(HttpExchange ex, String method, String path) throws IOException {
        if (path.equals("/levels") && method.equals("GET")) {
            List<String> levels = new ArrayList<>();
            for (int i = 0; i < LEVELS.length; i++) levels.add("{\"id\":\"" + LEVELS[i] + "\",\"amountKopecks\":" + KOPECKS[i] + "}");
            send(ex, 200, "application/json", ("[" + String.join(",", levels) + "]").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/payments") && method.equals("POST")) {
            String key = ex.getRequestHeaders().getFirst("Idempotence-Key");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String level = field(body, "level").replace("\"", "");
            if (key == null || !List.of(LEVELS).contains(level) || !field(body, "email").contains("@")) {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
            // A retried request with the same key is the same payment.
            String id = paymentsByKey.computeIfAbsent(key, k -> UUID.randomUUID().toString());
            payments.put(id, "canceled");
            String page = "https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + id;
            send(ex, 200, "application/json", ("{\"id\":\"" + id + "\",\"confirmationUrl\":\"" + page + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/payments/") && method.equals("GET")) {
            String status = payments.get(path.substring(10));
            if (status == null) send(ex, 404, "application/json", "{\"status\":\"unknown\"}".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json", ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ── plumbing ─────────────────────────────────────────────────────────────────────────────

    private static String etag(long version) { return "\"" + version + "\""; }

    // Ids and file names are single path segments.
    private static String safe(String segment) throws IOException {
        if (segment.isEmpty() || !segment.matches("[A-Za-z0-9._-]+") || segment.startsWith(".")) throw new IOException("bad name");
        return segment;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }
}
