// Part of the server stand-in (StubServer): the builds API (ApiConfig's hosts, paths under /api/)
// and the subscription check (/auth/check_subscription.php). Builds are the subfolders of
// ROOT/download2 (the same folder the content server serves under /download2/); download and
// like counts are kept in memory. No key is subscribed unless a test calls subscribe(key).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class BuildsRoutes {
    private static final Set<String> subscribedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
    private final StubServer server;
    private final File root, builds;

    private BuildsRoutes(StubServer server) {
        this.server = server;
        this.root = server.root;
        this.builds = new File(root, "download2");
    }

    static void install(StubServer s) {
        subscribedKeys.clear();
        BuildsRoutes r = new BuildsRoutes(s);
        // Longer /api/... prefixes of the other hosts' parts take precedence over this one.
        s.route("/api/", ex -> { try { r.api(ex); } catch (JSONException e) { throw new IOException(e); } });
        // A build's folders list their file names (the FAQ sounds are found that way); files are
        // served as the root's files.
        FilesRoute files = new FilesRoute(s);
        s.route("/download2/", ex -> {
            File dir = inside(s.root, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
            String[] names = dir.list();
            if (names == null) files.handle(ex); else StubServer.send(ex, 200, String.join("\n", names));
        });
        s.route("/auth/check_subscription.php", ex -> { try { r.subscription(ex); } catch (JSONException e) { throw new IOException(e); } });
    }

    /** Marks a launcher key as subscribed; only tests call this. */
    public static void subscribe(String key) { subscribedKeys.add(key); }

    private void api(HttpExchange ex) throws IOException, JSONException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring("/api/".length());
        Map<String, String> q = StubServer.query(ex);
        switch (path) {
            case "api/api.php": list(ex); return;
            case "api/files": files(ex, q.get("folder")); return;
            case "api/batch_stats": stats(ex, new JSONObject(StubServer.body(ex)).getJSONArray("scripts")); return;
            case "api/download": {
                String folder = new JSONObject(StubServer.body(ex)).getString("folder");
                downloads.merge(folder, 1, Integer::sum);
                StubServer.send(ex, 200, "{\"ok\":true}");
                return;
            }
            case "api/like": {
                JSONObject body = new JSONObject(StubServer.body(ex));
                likes.computeIfAbsent(body.getString("folder"), k -> ConcurrentHashMap.newKeySet()).add(body.getString("android_id"));
                StubServer.send(ex, 200, "{\"ok\":true}");
                return;
            }
            case "api/remove_like": {
                likes.getOrDefault(q.get("folder"), new HashSet<>()).remove(q.get("android_id"));
                StubServer.send(ex, 200, "{\"ok\":true}");
                return;
            }
        }
        if (q.containsKey("exists")) {
            StubServer.send(ex, 200, new JSONObject().put("exists", inside(root, path).isFile()).toString());
        } else if (q.containsKey("download")) {
            File file = inside(builds, path);
            if (file.isFile()) StubServer.send(ex, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            else StubServer.send(ex, 404, "not found");
        } else {
            // Any other /api/ path is a file of the root folder, as before this route.
            new FilesRoute(server).handle(ex);
        }
    }

    private void list(HttpExchange ex) throws IOException, JSONException {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        JSONArray out = new JSONArray();
        for (File dir : folders()) {
            out.put(new JSONObject().put("folder_name", dir.getName()).put("update_date", fmt.format(new Date(newest(dir)))));
        }
        StubServer.send(ex, 200, out.toString());
    }

    private void files(HttpExchange ex, String folder) throws IOException, JSONException {
        File dir = folder == null ? builds : inside(builds, folder);
        if (!dir.isDirectory() || dir.equals(builds)) { StubServer.send(ex, 404, "not found"); return; }
        JSONArray out = new JSONArray();
        addFiles(out, dir);
        StubServer.send(ex, 200, out.toString());
    }

    private void addFiles(JSONArray out, File file) throws JSONException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File c : children) addFiles(out, c);
        } else {
            String rel = builds.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            out.put(new JSONObject().put("file_name", rel).put("size", file.length()));
        }
    }

    private void stats(HttpExchange ex, JSONArray folders) throws IOException, JSONException {
        JSONObject likeCounts = new JSONObject(), downloadCounts = new JSONObject(), fresh = new JSONObject();
        for (int i = 0; i < folders.length(); i++) {
            String f = folders.getString(i);
            likeCounts.put(f, likes.getOrDefault(f, Set.of()).size());
            downloadCounts.put(f, downloads.getOrDefault(f, 0));
            fresh.put(f, System.currentTimeMillis() - newest(new File(builds, f)) <= 2L * 24 * 60 * 60 * 1000);
        }
        StubServer.send(ex, 200, new JSONObject().put("likes", likeCounts).put("downloads", downloadCounts).put("new", fresh).toString());
    }

    private void subscription(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = StubServer.query(ex);
        JSONObject out = new JSONObject().put("is_subscribed", subscribedKeys.contains(q.getOrDefault("id", "")));
        File cfg = inside(builds, q.getOrDefault("folder", "") + "/NEIZZIR/settings.cfg");
        if (cfg.isFile()) {
            for (String line : Files.readAllLines(cfg.toPath())) {
                if (line.startsWith("telegram_link=")) out.put("telegram_link", line.substring("telegram_link=".length()).trim());
            }
        }
        StubServer.send(ex, 200, out.toString());
    }

    private File[] folders() {
        File[] dirs = builds.listFiles(File::isDirectory);
        return dirs == null ? new File[0] : dirs;
    }

    private static long newest(File file) {
        long t = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) for (File c : children) t = Math.max(t, newest(c));
        return t;
    }

    /** Resolves a relative path under base, refusing anything that leaves it. */
    private static File inside(File base, String rel) throws IOException {
        File file = new File(base, rel).getCanonicalFile();
        if (!file.toPath().startsWith(base.getCanonicalFile().toPath())) throw new IOException("outside: " + rel);
        return file;
    }
}
