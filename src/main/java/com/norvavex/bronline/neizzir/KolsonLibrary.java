/*
 * Loads the kolson native library once and exposes its JNI entry points for rendering, security
 * setup and signature checks. Loading and security init share LOCK and volatile flags: a thread
 * that claims the work sets isLoading or isInitInProgress, and other callers wait on LOCK until it
 * clears the flag and calls notifyAll. The async methods run on one daemon worker thread, so
 * queued loads and inits execute in submission order, and their callbacks are posted to the main
 * looper. Rendering goes through NativeRenderDispatcher, which is told about a successful load
 * through notifyKolsonLoaded.
 */
package com.norvavex.bronline.neizzir;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.norvavex.bronline.neizzir.support.SupportJournal;
import com.norvavex.bronline.neizzir.support.SupportTrace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Менеджер JNI-бриджа к нативной либе libkolson.so.
 * Безопасно показывает заглушку и не падает, если либа отсутствует.
 */
public class KolsonLibrary {
    private static final String TAG = "KolsonLibrary";

    // === Фоновый поток для загрузки/инициализации ===
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "KolsonWorker");
        // Daemon, so a queued or running load does not keep the process's JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    // === Внутреннее состояние ===
    private static final Object LOCK = new Object();
    /**
     * Written only under LOCK in the finally block of loadKolsonLibrary; volatile so the
     * unsynchronized reads in prepareGameStartup, isLibraryLoaded and initSecurityAsync see the
     * latest value.
     */
    private static volatile boolean isKolsonLibraryLoaded = false;
    /**
     * True while one thread is between claiming the load and its finally block; other loaders wait
     * on LOCK until it turns false.
     */
    private static volatile boolean isLoading = false;
    private static volatile boolean isInitInProgress = false;
    /**
     * Stays false after a failed native init, so a later initSecurityAsync call claims the call
     * again.
     */
    private static volatile boolean isInitDone = false;
    /**
     * Checked and set without LOCK; only the single thread holding the isLoading claim reaches the
     * code that reads it.
     */
    private static volatile boolean missingToastShown = false; // показать заглушку только один раз

    /**
     * Returns at once until the library has loaded. An UnsatisfiedLinkError here means the loaded
     * library lacks this symbol; it is logged, not thrown, so startup continues.
     */
    public static void prepareGameStartup() {
        if (!isKolsonLibraryLoaded) return;
        try {
            prepareGameStartupNative();
        } catch (UnsatisfiedLinkError error) {
            Log.w(TAG, "CDN startup guard is unavailable in this library version", error);
        }
    }

    @Deprecated
    public static String getKey() { return ""; }

    // === Два рендерера: основной (updateScreen/step) и второй (updateScreen1/step1) ===
    private static final NativeRenderDispatcher RENDERERS = new NativeRenderDispatcher(
            new NativeRenderDispatcher.Renderer() {
                // First renderer forwards to the native updateScreen and step.
                public void updateScreen(int width, int height) { KolsonLibrary.updateScreen(width, height); }
                public void step() { KolsonLibrary.step(); }
            },
            new NativeRenderDispatcher.Renderer() {
                // Second renderer forwards to the native updateScreen1 and step1. The dispatcher's
                // third argument receives a renderer name and the throwable, and only logs them.
                public void updateScreen(int width, int height) { KolsonLibrary.updateScreen1(width, height); }
                public void step() { KolsonLibrary.step1(); }
            },
            (rendererName, throwable) -> Log.w(
                    TAG,
                    rendererName + " rendering disabled: JNI unavailable; retry after a successful library load",
                    throwable));

    /**
     * Calling any native method before System.loadLibrary succeeds throws UnsatisfiedLinkError.
     */
    public static native void updateScreen(int width, int height);
    public static native void step();
    public static native boolean prepareOptionalLibrary(String name);

    @Deprecated
    public static void Changes(int pageID, int feature, int value) {}

    @Deprecated
    public static void SettingsChanges(int pageID, int feature, int value) {}

    public native static void updateScreen1(int width, int height);
    public native static void step1();
    public native static void initSecurity(String key, String androidId, String deviceName);
    private static native void prepareGameStartupNative();
    public static native int getSecurityStatus();
    public static native String getSecurityReason();
    public static native boolean verifyEd25519(byte[] message, byte[] signature, byte[] publicKey);
    public native static boolean isPremiumUser();

    /**
     * These deprecated stubs return fixed values (an empty array or 0) and never reach native
     * code.
     */
    @Deprecated
    public static String[] getFeatures() { return new String[0]; }

    @Deprecated
    public static int getFeatureState(int pageId, int feature) { return 0; }

    @Deprecated
    public static int getSettingsState(int pageId, int feature) { return 0; }

    // === Рендер через оба рендерера ===
    public static void renderFrame() { RENDERERS.renderFrame(); }
    /**
     * Screen updates and module-load notices go to the shared dispatcher, which drives both
     * renderers.
     */
    public static void updateRenderScreen(int width, int height) { RENDERERS.updateScreen(width, height); }
    public static void notifyModuleLoaded() { RENDERERS.onModuleLoaded(); }

    /** Callback при успехе/ошибке (можно передать null). */
    public interface Callback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Called only while holding LOCK, right after isKolsonLibraryLoaded becomes true, so the
     * dispatcher learns of the load before waiting threads wake.
     */
    private static void notifyKolsonLoaded() {
        RENDERERS.onKolsonLoaded();
    }

    /** Самый основной метод: безопасная загрузка либы. */
    public static void loadKolsonLibrary(Context context) {
        // The application context outlives any Activity, so neither the bridge nor the failure
        // Toast keeps an Activity alive.
        final Context appCtx = context.getApplicationContext();
        // Runs on every call, including when the library is already loaded.
        KolsonCustomBridge.initialize(appCtx);
        synchronized (LOCK) {
            if (isKolsonLibraryLoaded) {
                return; // уже загружено
            }
            // A second caller blocks until the first finishes and then returns without loading
            // again, even if that load failed; isKolsonLibraryLoaded holds the outcome.
            if (isLoading) {
                // кто-то уже грузит — подождём, пока завершится
                while (isLoading) {
                    // On interrupt, the interrupt flag is restored and the method returns while
                    // the other load may still be running.
                    try { LOCK.wait(); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.w(TAG, "loadKolsonLibrary: interrupted while waiting", e);
                        return;
                    }
                }
                return;
            }
            // Claimed under LOCK so exactly one thread goes on to System.loadLibrary. The lock is
            // released before the load so that waiters can enter wait().
            isLoading = true;
        }
        // Stays false unless loadLibrary returns normally; the finally block copies it into
        // isKolsonLibraryLoaded.
        boolean loaded = false; // локальный флаг для текущего потока

        try {
            // === Маркеры загрузки без данных о пользователе ===
            final long libLoadStartedAt = android.os.SystemClock.elapsedRealtime();
            android.util.Log.i(
                    "KOLSON_BOOTSTRAP",
                    "loadLibrary:begin mumu-trace-1"
                            + " thread=" + Thread.currentThread().getName()
                            + " sdk=" + android.os.Build.VERSION.SDK_INT
                            + " is64Bit=" + android.os.Process.is64Bit());

            // Android maps the name "kolson" to libkolson.so in the app's native library
            // directory.
            System.loadLibrary("kolson");
            loaded = true;

            android.util.Log.i("KOLSON_BOOTSTRAP", "loadLibrary:ok elapsedMs="
                    + (android.os.SystemClock.elapsedRealtime() - libLoadStartedAt));

            Log.i(TAG, "✅ kolson.so loaded successfully");
            com.norvavex.bronline.neizzir.support.SupportJournal.mark("L1_lib_load", true);
        } catch (UnsatisfiedLinkError e) {
            com.norvavex.bronline.neizzir.support.SupportJournal
                    .mark("L1_lib_load", false, "UnsatisfiedLinkError");
            android.util.Log.e("KOLSON_BOOTSTRAP", "loadLibrary:failed", e);

            Log.e(TAG, "❌ Failed to load kolson.so", e);
            useAlternativeFunctionality(appCtx);
        } finally {
            // Runs on success, on failure and on any other throwable, so waiters are woken and
            // isLoading is never left true.
            synchronized (LOCK) {
                isLoading = false;
                isKolsonLibraryLoaded = loaded;
                if (loaded) notifyKolsonLoaded();
                LOCK.notifyAll();
            }
        }
    }

    /** Асинхронная загрузка либы + офф-тред. */
    public static void loadKolsonLibraryAsync(Context context, Callback callback) {
        // Runs on the single worker thread, behind any earlier queued load or init.
        EXEC.execute(() -> {
            try {
                loadKolsonLibrary(context);
                // The callback is posted once the load attempt returns, whatever its outcome;
                // isLibraryLoaded tells callers whether the library is actually present.
                if (callback != null) runOnMain(callback::onSuccess);
            } catch (Throwable t) {
                Log.e(TAG, "loadKolsonLibraryAsync error: " + t.getMessage(), t);
                if (callback != null) runOnMain(callback::onSuccess);
            }
        });
    }

    /** Инициализация security (если JNI экспортирован), на фоне. */
    public static void initSecurityAsync(Context context,
    String key,
    String androidId,
    String deviceName,
    Callback callback) {
        final Context appCtx = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                // 1) Убедимся, что либа загружена (не в UI-потоке)
                loadKolsonLibrary(appCtx);
                // The flag is read after loadKolsonLibrary returns, so it also reflects a load
                // that failed on another thread.
                if (!isKolsonLibraryLoaded) {
                    Log.w(TAG, "kolson.so не загружена, пропускаем JNI initSecurity");
                    com.norvavex.bronline.neizzir.support.SupportJournal
                            .mark("J1_init_skipped", false, "lib_not_loaded");
                    if (callback != null) runOnMain(callback::onSuccess);
                    return;
                }

                // 2) Идём в нативку строго один раз, дождаться, если уже идёт
                boolean needCall = false;
                // Under LOCK there are three cases: init is already done, so skip; another call is
                // initializing, so wait for it; or this call claims the init. Only a call that
                // claims it reaches the native initSecurity.
                synchronized (LOCK) {
                    if (isInitDone) {
                        com.norvavex.bronline.neizzir.support.SupportJournal
                                .mark("J1_init_skipped", false, "already_done");
                        needCall = false;
                    } else if (isInitInProgress) {
                        com.norvavex.bronline.neizzir.support.SupportJournal
                                .mark("J1_init_skipped", false, "in_progress");
                        // The wait ends when the other call finishes either way. After a failed
                        // init, isInitDone stays false and this caller does not call the native
                        // code itself.
                        while (isInitInProgress && !isInitDone) {
                            try { LOCK.wait(); } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                Log.w(TAG, "initSecurityAsync: interrupted while waiting", e);
                                if (callback != null) runOnMain(callback::onSuccess);
                                return;
                            }
                        }
                        needCall = false;
                    } else {
                        isInitInProgress = true;
                        needCall = true;
                    }
                }

                if (needCall) {
                    try {
                        android.util.Log.i("KOLSON_BOOTSTRAP", "initSecurity:call");
                        com.norvavex.bronline.neizzir.support.SupportJournal.mark("J1_init_call");

                        // Called outside LOCK, so a slow native init does not block
                        // loadKolsonLibrary callers that use the same lock.
                        initSecurity(key, androidId, deviceName);
                        android.util.Log.i("KOLSON_BOOTSTRAP", "initSecurity:return");
                        com.norvavex.bronline.neizzir.support.SupportJournal.mark("J1_init_return", true);

                        // Support trace: зафиксировать состояние безопасности (если журнал включён).
                        if (com.norvavex.bronline.neizzir.support.SupportJournal.isActive()) {
                            try {
                                String reason;
                                try {
                                    reason = getSecurityReason();
                                } catch (Throwable ignored) {
                                    reason = "unavailable";
                                }
                                com.norvavex.bronline.neizzir.support.SupportTrace.securityStatus(
                                        getSecurityStatus(), isPremiumUser(), reason);
                            } catch (Throwable ignored) {
                            }
                        }

                        Log.i(TAG, "✅ initSecurity completed");
                        // Marks init done and clears in-progress in one step under LOCK, then
                        // wakes any waiters.
                        synchronized (LOCK) {
                            isInitDone = true;
                            isInitInProgress = false;
                            LOCK.notifyAll();
                        }
                    } catch (UnsatisfiedLinkError e) {
                        // A missing JNI symbol leaves isInitDone false, so the next
                        // initSecurityAsync call will claim the init and try the native call
                        // again.
                        Log.e(TAG, "❌ JNI entry not found", e);
                        com.norvavex.bronline.neizzir.support.SupportJournal
                                .mark("J1_init_failed", false, "UnsatisfiedLinkError");
                        synchronized (LOCK) {
                            isInitDone = false;
                            isInitInProgress = false;
                            LOCK.notifyAll();
                        }
                        if (callback != null) runOnMain(callback::onSuccess);
                        return;
                    } catch (Throwable t) {
                        // Any other throwable is handled the same way, and its class name is
                        // recorded in the journal.
                        Log.e(TAG, "❌ initSecurity failed", t);
                        com.norvavex.bronline.neizzir.support.SupportJournal
                                .mark("J1_init_failed", false,
                                        t.getClass().getName());
                        synchronized (LOCK) {
                            isInitDone = false;
                            isInitInProgress = false;
                            LOCK.notifyAll();
                        }
                        if (callback != null) runOnMain(callback::onSuccess);
                        return;
                    }
                }

                if (callback != null) runOnMain(callback::onSuccess);
            } catch (Throwable t) {
                // Catches anything thrown outside the inner try, such as a non-link error from
                // loadKolsonLibrary. Clearing isInitInProgress here keeps waiters from blocking.
                Log.e(TAG, "initSecurityAsync outer error: " + t.getMessage(), t);
                synchronized (LOCK) {
                    isInitInProgress = false;
                    LOCK.notifyAll();
                }
                if (callback != null) runOnMain(callback::onSuccess);
            }
        });
    }

    // =======================
    // Доп. утилиты/вспомог.
    // =======================

    /** Заглушка: показываем Toast ОДИН РАЗ, когда либы нет. */
    private static void useAlternativeFunctionality(Context context) {
        if (missingToastShown) return;
        missingToastShown = true;
        // Toasts must be shown from the main thread, so the Toast is posted there.
        runOnMain(() -> Toast.makeText(
                context.getApplicationContext(),
                "Библиотека kolson не найдена",
                Toast.LENGTH_LONG
        ).show());
    }

    // === Выполнить на главном потоке ===
    private static void runOnMain(Runnable r) {
        // Creates a new Handler for each call. post queues r on the main looper, so r runs after
        // the caller returns, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isLibraryLoaded() {
        return isKolsonLibraryLoaded;
    }

    /**
     * Reports only the two completion flags, not the in-progress states.
     */
    public static String getDiagnostics() {
        return "Library loaded: " + isKolsonLibraryLoaded +
                "\nInit done: " + isInitDone;
    }
}
