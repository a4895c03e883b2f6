// Part of the server stand-in (StubServer): the licence key check `POST /api/verify_key` of the
// key hosts that KeyManager names. It holds no keys and always refuses: a request that is not a
// JSON body with android_id, device and a 12-character key is answered 400 (bad request), any
// other key 404 (unknown key). It never answers is_key, is_subscribed or is_premium.
package stubs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KeyRoutes {
    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");
    private static final int KEY_LEN = 12;

    static void install(StubServer server) {
        server.route("/api/verify_key", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                StubServer.send(ex, 405, "method not allowed");
                return;
            }
            String body = StubServer.body(ex);
            Matcher key = KEY.matcher(body);
            boolean wellFormed = body.contains("\"android_id\"") && body.contains("\"device\"")
                    && key.find() && key.group(1).length() == KEY_LEN;
            StubServer.send(ex, wellFormed ? 404 : 400,
                    wellFormed ? "{\"message\":\"unknown key\"}" : "{\"message\":\"bad request\"}");
        });
    }
}
