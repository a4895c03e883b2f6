// Stand-in for the game engine's native library (JNILib): the engine is not rebuilt here. It
// renders nothing and keeps the GUI packets and closes that the app's screens send it, in order.
package com.norvavex.bronline.game.core;

import java.util.ArrayList;
import java.util.List;

public final class JNILib {
    /** A GUI packet as the engine received it: the GUI id, its JSON text, whether it told a close. */
    public static final class GuiPacket {
        public final int guiId;
        public final String json;
        public final boolean closed;

        GuiPacket(int guiId, String json, boolean closed) {
            this.guiId = guiId;
            this.json = json;
            this.closed = closed;
        }
    }

    private static final List<GuiPacket> received = new ArrayList<>();

    private JNILib() {}

    public static boolean initRender(int width, int height, int densityDpi, float density) {
        return true;
    }

    public static void step() {}

    public static void resize(int width, int height) {}

    /** Nothing is drawn here, so there are no 2D overlays to switch. */
    public static void toggleDrawing2dStuff(boolean enabled) {}

    /** The engine keeps no update-check marker here, so there is nothing to remove. */
    public static void removeLastCheckDateMarker() {}

    public static synchronized void sendJsonData(int guiId, String json) {
        received.add(new GuiPacket(guiId, json, false));
    }

    public static synchronized void notifyGUIClosed(int guiId, String json) {
        received.add(new GuiPacket(guiId, json, true));
    }

    /** The packets received since the last call, oldest first. */
    public static synchronized List<GuiPacket> takeReceived() {
        List<GuiPacket> out = new ArrayList<>(received);
        received.clear();
        return out;
    }
}
