// Part of the server stand-in (StubServer): the content server "KOLSON" as the Custom tab uses it.
// The files of an item are ROOT/api/fetch_file/<category>/<id>/<name>, which FilesRoute serves as
// GET /api/fetch_file/<path>. GET /api/<category> lists them as
// {"files":[{"path":"<category>/<id>/<name>","size":N}]}; POST /api/subscription/check
// {key_value, channel_id} answers {ok, is_subscribed, message} from the subscriptions it holds:
// none unless a test calls subscribe.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class CustomRoutes {
    private static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private static final String[] CATEGORIES = {
        "scopes", "blood", "buttons", "gunpuck", "sounds", "genrl", "fonts", "models", "skins",
        "accessories", "anim", "modules", "tcp", "tcyc",
    };

    static void install(StubServer s) {
        subscriptions.clear();
        File files = new File(s.root, "api/fetch_file");
        for (String category : CATEGORIES) {
            s.route("/api/" + category, ex -> {
                try { index(ex, files, category); } catch (JSONException e) { throw new IOException(e); }
            });
        }
        // The items' files, ahead of the builds API that holds the rest of /api/.
        s.route("/api/fetch_file/", new FilesRoute(s));
        s.route("/api/subscription/check", ex -> {
            try { check(ex); } catch (JSONException e) { throw new IOException(e); }
        });
    }

    /** Subscribes a launcher key to a channel; only tests call this. */
    public static void subscribe(String key, String channel) { subscriptions.add(key + "\n" + channel); }

    private static void index(HttpExchange ex, File files, String category) throws IOException, JSONException {
        if (!ex.getRequestURI().getPath().equals("/api/" + category)) { StubServer.send(ex, 404, "not found"); return; }
        JSONArray list = new JSONArray();
        File folder = new File(files, category);
        if (folder.isDirectory()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
                walk.filter(Files::isRegularFile).sorted().forEach(p -> {
                    try {
                        list.put(new JSONObject()
                            .put("path", files.toPath().relativize(p).toString().replace('\\', '/'))
                            .put("size", Files.size(p)));
                    } catch (IOException | JSONException e) { throw new RuntimeException(e); }
                });
            }
        }
        StubServer.send(ex, 200, new JSONObject().put("files", list).toString());
    }

    private static void check(HttpExchange ex) throws IOException, JSONException {
        if (!"POST".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, "POST only"); return; }
        JSONObject body = new JSONObject(StubServer.body(ex));
        String key = body.optString("key_value"), channel = body.optString("channel_id");
        if (key.isEmpty() || channel.isEmpty()) {
            StubServer.send(ex, 200, new JSONObject().put("ok", false).put("message", "Нет ключа или канала").toString());
            return;
        }
        boolean subscribed = subscriptions.contains(key + "\n" + channel);
        StubServer.send(ex, 200, new JSONObject().put("ok", true).put("is_subscribed", subscribed)
            .put("message", subscribed ? "Подписка подтверждена" : "Нет подписки на канал").toString());
    }
}
