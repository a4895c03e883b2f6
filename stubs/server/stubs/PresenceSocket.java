// Part of the server stand-in (StubServer): the presence WebSocket (`/fast/ws/notifications`) that
// the launcher's WebSocketService reports to. It keeps each message it receives and hands
// {"type":"presence","status":"online"|"offline","id":...} on to the content server's counts
// (/api/online).
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceSocket extends WebSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final KolsonRoutes kolson;

    PresenceSocket(KolsonRoutes kolson, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.kolson = kolson;
        setReuseAddr(true);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/fast/ws/notifications".equals(handshake.getResourceDescriptor())) conn.close(1008, "unknown path");
    }

    @Override public void onMessage(WebSocket conn, String message) {
        received.add(message);
        try {
            JSONObject json = new JSONObject(message);
            if ("presence".equals(json.optString("type"))) {
                kolson.presence(json.optString("id"), "online".equals(json.optString("status")));
            }
        } catch (Exception ignored) {
            // Not JSON: kept in received only.
        }
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

    @Override public void onError(WebSocket conn, Exception ex) { }

    @Override public void onStart() { }
}
