/*
 * Sends screen-size changes and per-frame steps to two renderers, but only after each one has been
 * reported as loaded. Each load notice bumps that renderer's generation counter, and dispatch
 * compares the counter with the last value it saw to re-enable the renderer and force a fresh size
 * update. An UnsatisfiedLinkError disables only that renderer, which stays off until its next load
 * notice, and is handed to the reporter.
 */
package com.norvavex.bronline.neizzir;

import java.util.concurrent.atomic.AtomicLong;

final class NativeRenderDispatcher {

    interface FailureReporter {
        void report(String rendererName, UnsatisfiedLinkError error);
    }

    interface Renderer {
        void updateScreen(int width, int height);
        void step();
    }

    private static final class State {
        final String name;
        final Renderer renderer;
        /**
         * Zero means the renderer was never loaded, and dispatch skips it. Each load notice adds
         * one.
         */
        final AtomicLong loadGeneration = new AtomicLong();
        long observedGeneration;
        /**
         * Starts at -1, which the dispatcher's revision (0 or higher) never equals, so the first
         * dispatch after a load always sends the size.
         */
        long screenRevision = -1L;
        boolean disabled;

        State(String name, Renderer renderer) {
            this.name = name;
            this.renderer = renderer;
        }
    }

    private final State kolson;
    private final State modules;
    private final FailureReporter reporter;
    private int width;
    private int height;
    /**
     * Goes up on every updateScreen call, even when the size is unchanged, so each renderer gets
     * resized once per call.
     */
    private long screenRevision;

    NativeRenderDispatcher(Renderer kolson, Renderer modules,
            FailureReporter reporter) {
        this.kolson = new State("Kolson", kolson);
        this.modules = new State(
                "Modules (step1/updateScreen1)", modules);
        this.reporter = reporter;
    }

    void onKolsonLoaded() {
        kolson.loadGeneration.incrementAndGet();
    }

    void onModuleLoaded() {
        modules.loadGeneration.incrementAndGet();
    }

    void updateScreen(int width, int height) {
        this.width = width;
        this.height = height;
        ++screenRevision;
        dispatch(kolson, false);
        dispatch(modules, false);
    }

    void renderFrame() {
        dispatch(kolson, true);
        dispatch(modules, true);
    }

    private void dispatch(State state, boolean drawFrame) {
        // Nothing is sent until a positive size has been set, so renderers that load before the
        // first size arrive wait for it.
        if (width <= 0 || height <= 0) return;
        final long generation = state.loadGeneration.get();
        if (generation == 0L) return;
        // A new load re-enables the renderer and forces a screen size update
        if (generation != state.observedGeneration) {
            state.observedGeneration = generation;
            state.disabled = false;
            state.screenRevision = -1L;
        }
        if (state.disabled) return;
        try {
            // Example: updateScreen(1080, 720) sets the revision to 1, and a state at -1 is
            // resized and then set to 1. The next renderFrame only calls step.
            if (state.screenRevision != screenRevision) {
                state.renderer.updateScreen(width, height);
                state.screenRevision = screenRevision;
            }
            // Calls coming from updateScreen pass false, so they may resize but never draw a
            // frame.
            if (drawFrame) state.renderer.step();
        } catch (UnsatisfiedLinkError error) {
            // The renderer stays disabled through later frames and resizes, so a broken native
            // link is reported once per load.
            state.disabled = true;
            reporter.report(state.name, error);
        }
    }
}
