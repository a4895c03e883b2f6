/*
 * Passes each touch event on a view to native code as one batch of pointer ids and truncated
 * integer coordinates, capped at ten pointers, and returns the native result as whether the event
 * was consumed.
 */
package com.norvavex.bronline.neizzir;

import android.view.MotionEvent;
import android.view.View;

public final class KolsonMultiTouch implements View.OnTouchListener {
    private static final int MAX_POINTERS = 10;

    /**
     * Reused across events. Only the first count entries are valid; later entries keep stale
     * values from earlier events.
     */
    private final int[] ids = new int[MAX_POINTERS];
    private final int[] xs = new int[MAX_POINTERS];
    private final int[] ys = new int[MAX_POINTERS];

    public static void install(View view) {
        view.setOnTouchListener(new KolsonMultiTouch());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int count = Math.min(event.getPointerCount(), MAX_POINTERS);
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = (int) event.getX(i);
            ys[i] = (int) event.getY(i);
        }

        // Sends the id of the pointer that caused the action, not its index.
        int actionId = event.getPointerId(event.getActionIndex());
        return nativeTouch(event.getActionMasked(), actionId, count, ids, xs, ys);
    }

    private static native boolean nativeTouch(
            int action,
            int actionId,
            int count,
            int[] ids,
            int[] xs,
            int[] ys
    );
}
