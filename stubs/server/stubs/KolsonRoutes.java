// Part of the server stand-in (StubServer): the launcher's content server "KOLSON", its patch index
// mirrors and the presence HTTP host. Plain paths (/version.txt, /patch_index.json, /Custom/...,
// /download2/..., /banners/...) are the root folder's files (FilesRoute; CustomRoutes adds the
// Custom tab's catalogue); this class adds what those hosts build: /Custom/checksums.json made from
// the folder, and the counts it keeps.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KolsonRoutes {
    /** A device counts as online this long after its last presence report. */
    static final long ONLINE_WINDOW_MS = 120_000L;

    private final StubServer server;
    private final Set<String> androidIds = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> presence = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> bannerEvents = new ConcurrentHashMap<>();

    private KolsonRoutes(StubServer server) {
        this.server = server;
    }

    static KolsonRoutes install(StubServer s) {
        KolsonRoutes r = new KolsonRoutes(s);
<<<<<<< HEAD
        // GET /api/<category>: {"files":[{path,sha1,size}]} of every file below root/<category>.
        // Build files of the builds API (BuildsRoutes) share this prefix and are served there.
        s.route("/api/", ex -> { if (!BuildsRoutes.serve(s, ex)) r.listing(ex, path(ex).substring("/api/".length())); });
        // GET /api/fetch_file/<path>: the file root/<path>, with Range.
        s.route("/api/fetch_file/", ex -> r.files.serve(ex, path(ex).substring("/api/fetch_file".length())));
=======
>>>>>>> net
        // GET /Custom/checksums.json: {"files":[...]} of root/Custom, paths relative to it.
        s.route("/Custom/checksums.json", ex -> r.checksums(ex));
        s.route("/api/get_android_id_count", ex ->
            StubServer.send(ex, 200, "{\"android_id_count\":" + r.androidIds.size() + "}"));
        s.route("/api/online", ex -> StubServer.send(ex, 200, "{\"online\":" + r.online() + "}"));
        // POST /api/track/<kind> {android_id, event_type, banner_image, ...}: counts the event.
        s.route("/api/track/", ex -> r.track(ex));
        return r;
    }

    /** Notes a device that talked to the server; /api/get_android_id_count counts them. */
    void seen(String androidId) {
        if (androidId != null && !androidId.isBlank()) androidIds.add(androidId);
    }

    /** A presence report (e.g. from the presence WebSocket): online or gone. */
    void presence(String androidId, boolean online) {
        if (androidId == null || androidId.isBlank()) return;
        if (online) presence.put(androidId, System.currentTimeMillis()); else presence.remove(androidId);
        seen(androidId);
    }

    int online() {
        long now = System.currentTimeMillis();
        presence.values().removeIf(at -> now - at > ONLINE_WINDOW_MS);
        return presence.size();
    }

    private void checksums(HttpExchange ex) throws IOException {
        File dir = new File(server.root, "Custom").getCanonicalFile();
        if (!dir.isDirectory()) {
            StubServer.send(ex, 404, "{\"error\":\"no Custom folder\"}");
            return;
        }
        StubServer.send(ex, 200, filesJson(dir, dir, new File(dir, "checksums.json")));
    }

    private void track(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "{\"ok\":false}");
            return;
        }
        String body = StubServer.body(ex);
        seen(field(body, "android_id"));
        String key = path(ex).substring("/api/track/".length()) + ":" + field(body, "event_type") + ":" + field(body, "banner_image");
        int count = bannerEvents.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
        StubServer.send(ex, 200, "{\"ok\":true,\"count\":" + count + "}");
    }

    private static String filesJson(File dir, File base, File skip) throws IOException {
        List<File> found = new ArrayList<>();
        collect(dir, found);
        found.sort(null);
        StringBuilder out = new StringBuilder("{\"files\":[");
        String sep = "";
        for (File f : found) {
            if (f.equals(skip)) continue;
            String rel = base.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            out.append(sep).append("{\"path\":\"").append(escape(rel)).append("\",\"sha1\":\"").append(sha1(f))
                .append("\",\"size\":").append(f.length()).append('}');
            sep = ",";
        }
        return out.append("]}").toString();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out); else if (c.isFile()) out.add(c);
        }
    }

    private static String sha1(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String path(HttpExchange ex) {
        return URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    }

    /** The string value of a top-level JSON field, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
