// Stand-in for the servers the launcher names (content server "KOLSON", patch index, presence,
// builds API, shop, support upload, licence key check): one small HTTP server on this machine that
// serves what the code asks of those hosts from a folder of files it is given and from the state
// it keeps. The app is pointed at it by the system property `neizzir.stub` (see NetworkRuntime).
// Run: StubServer ROOT_DIR [PORT]; tests start it in-process with start(root, 0).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    public final File root;
    private final HttpServer http;
    private final KolsonRoutes kolson;
    private PresenceSocket presence;

    private StubServer(File root, int port) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Each host's part registers its paths here.
        http.createContext("/", new FilesRoute(this));
        KeyRoutes.install(this);
        SupportRoutes.install(this);
        BuildsRoutes.install(this);
        kolson = KolsonRoutes.install(this);
        ShopRoutes.install(this);
        CustomRoutes.install(this);
        UmbrellaRoutes.install(this);
    }

    public static StubServer start(File root, int port) throws IOException {
        StubServer server = new StubServer(root, port);
        server.http.start();
        return server;
    }

    public void route(String prefix, HttpHandler handler) {
        http.createContext(prefix, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, e.toString());
            } finally {
                ex.close();
            }
        });
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the presence WebSocket on [port] of this machine (the launcher uses the port it names, 5012). */
    public PresenceSocket presence(int port) throws InterruptedException {
        presence = new PresenceSocket(kolson, port);
        presence.start();
        return presence;
    }

    public void stop() {
        http.stop(0);
        if (presence != null) try { presence.stop(); } catch (InterruptedException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8099);
        System.out.println("stub server on " + server.url() + " serving " + server.root);
    }

    // ---- helpers for the routes ----
    public static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0 && !"HEAD".equals(ex.getRequestMethod())) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain; charset=utf-8");
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }
}
