// Part of the server stand-in (StubServer): the Umbrella module service on the content server
// KOLSON. POST /api/umbrella/access answers whether a launcher key may use Umbrella, and
// GET /api/umbrella/catalog lists the builds published with publish(): each build's file lies in
// ROOT/umbrella/<launcherVersion>/<gameVersion>/libumbrella.so and is served as the root's files,
// its size and sha256 are those of the file when it was published. No key has access unless a test
// calls allow(key).
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UmbrellaRoutes {
    private static final Set<String> allowedKeys = ConcurrentHashMap.newKeySet();
    private static final Map<StubServer, Map<String, JSONObject>> catalogs = new ConcurrentHashMap<>();
    /** A confirmed access stays valid for a day. */
    private static final long ACCESS_SECONDS = 86_400;

    static void install(StubServer s) {
        allowedKeys.clear();
        Map<String, JSONObject> builds = new ConcurrentHashMap<>();
        catalogs.put(s, builds);
        s.route("/api/umbrella/access", ex -> {
            JSONObject answer = new JSONObject();
            int code;
            try {
                String key = new JSONObject(StubServer.body(ex)).optString("key");
                code = allowedKeys.contains(key) ? 200 : 403;
                long now = System.currentTimeMillis() / 1000;
                if (code == 200) answer.put("status", "allowed").put("serverTime", now).put("expiresAt", now + ACCESS_SECONDS);
                else answer.put("status", key.isEmpty() ? "invalid_key" : "unsubscribed");
            } catch (JSONException e) {
                StubServer.send(ex, 400, "{\"message\":\"bad request\"}");
                return;
            }
            StubServer.send(ex, code, answer.toString());
        });
        s.route("/api/umbrella/catalog", ex ->
            StubServer.send(ex, 200, "{\"builds\":" + new JSONArray(builds.values()) + "}"));
    }

    public static void allow(String key) {
        allowedKeys.add(key);
    }

    /** Publishes [library] as the build for these versions and answers the file that is served. */
    public static File publish(StubServer s, String launcherVersion, String gameVersion, byte[] library)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String path = "umbrella/" + launcherVersion + "/" + gameVersion + "/libumbrella.so";
        File file = new File(s.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), library);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(library)) sha.append(String.format("%02x", b));
        catalogs.get(s).put(launcherVersion + "/" + gameVersion, new JSONObject()
            .put("launcherVersion", launcherVersion).put("gameVersion", gameVersion).put("library", "/" + path)
            .put("size", library.length).put("sha256", sha.toString()).put("images", new JSONArray()));
        return file;
    }
}
