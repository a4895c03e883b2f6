/*
 * Records the creation and destruction of one activity class, matched by the exact class name in
 * GAME. It also records application-wide configuration changes, but only while at least one such
 * activity is alive. install registers two callback objects on the Application, and both share the
 * games counter: the activity callbacks raise and lower it, and the configuration callback reads
 * it as its gate. Every event goes through write. names and describe turn a change mask and a
 * Configuration into short strings for the event fields.
 */
package com.norvavex.bronline.neizzir.support

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Журнал жизни игрового Activity и конфигурационных изменений.
 */
object SupportLifecycle {

    private const val GAME = "com.norvavex.bronline.game.core.JNIActivity"
    private const val TAG = "NEIZZIR.Support"

    /**
     * Set by the first install that passes the journal check; getAndSet makes every later call
     * return without registering the callbacks a second time.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Game activities created minus destroyed; the configuration callback skips changes while this
     * is zero.
     */
    private val games = AtomicInteger(0)

    /**
     * - G1 create / G3 destroy: `onCreate` и `onDestroy` игрового Activity.
     * - G2 config: `Configuration.diff` по `ComponentCallbacks.onConfigurationChanged`,
     *   пока игра жива.
     *
     * `onStart`/`onResume`/`onPause`/`onStop` не логируются.
     */
    @JvmStatic
    fun install(application: Application) {
        // The journal check runs first and short-circuits, so while the journal is inactive
        // installed stays false and a later call can still install.
        if (!SupportJournal.isActive() || installed.getAndSet(true)) return

        /**
         * Игровое Activity узнаётся по имени класса.
         */
        fun isGame(activity: Activity): Boolean =
            activity.javaClass.name == GAME

        application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) {
                    if (!isGame(activity)) return
                    // alive is the counter after the increment, so the first game activity reports
                    // 1.
                    write(
                        "G1_game_create",
                        mapOf(
                            "alive" to games.incrementAndGet(),
                            /**
                             * Непустой `savedInstanceState` означает, что Activity
                             * восстанавливают из сохранённого состояния, а не строят с нуля.
                             */
                            "restored" to (savedInstanceState != null),
                            "cfg" to describe(activity.resources.configuration),
                        ),
                    )
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (!isGame(activity)) return

                    /**
                     * Ненулевой `changingConfigurations` означает пересоздание из-за смены
                     * конфигурации, нулевой - настоящее закрытие.
                     */
                    val changing = activity.changingConfigurations
                    // changing is decoded by names into entries such as orientation|screenSize
                    // instead of a raw int; alive is the count after the decrement, so it is 0
                    // once the last game activity is gone.
                    write(
                        "G3_game_destroy",
                        mapOf(
                            "alive" to games.decrementAndGet(),
                            "finishing" to activity.isFinishing,
                            "changing" to changing,
                            "names" to names(changing),
                            "cfg" to describe(activity.resources.configuration),
                        ),
                    )
                }

                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            },
        )

        application.registerComponentCallbacks(
            object : ComponentCallbacks {
                // Baseline for diff, taken from the application's configuration at install time;
                // it is a copy, so it does not change along with the object the system passes in.
                private var last = Configuration(application.resources.configuration)

                override fun onConfigurationChanged(newConfig: Configuration) {
                    // The baseline is replaced before the gate below, so each diff compares
                    // against the last configuration seen, even one that was not logged because no
                    // game was alive.
                    val diff = last.diff(newConfig)
                    last = Configuration(newConfig)

                    /**
                     * Пишется только при живой игре и ненулевой разнице.
                     */
                    if (games.get() <= 0 || diff == 0) return

                    write(
                        "G2_game_config",
                        mapOf(
                            "changing" to diff,
                            "names" to names(diff),
                            "cfg" to describe(newConfig),
                        ),
                    )
                }

                override fun onLowMemory() = Unit
            },
        )
    }

    /**
     * Sends one event to two sinks: a warning-level logcat line under TAG in the form "stage
     * {key=value, ...}", and SupportJournal.event with the same map.
     */
    private fun write(stage: String, fields: Map<String, Any?>) {
        Log.w(TAG, "$stage $fields")
        SupportJournal.event(stage, fields = fields)
    }

    /**
     * Именованные флаги `Configuration` вместо сырого числа; неизвестные биты
     * дописываются в hex.
     */
    private fun names(mask: Int): String {
        // A zero mask gives "none" rather than an empty string.
        if (mask == 0) return "none"
        val flags = listOf(
            ActivityInfo.CONFIG_MCC to "mcc",
            ActivityInfo.CONFIG_MNC to "mnc",
            ActivityInfo.CONFIG_LOCALE to "locale",
            ActivityInfo.CONFIG_TOUCHSCREEN to "touchscreen",
            ActivityInfo.CONFIG_KEYBOARD to "keyboard",
            ActivityInfo.CONFIG_KEYBOARD_HIDDEN to "keyboardHidden",
            ActivityInfo.CONFIG_NAVIGATION to "navigation",
            ActivityInfo.CONFIG_ORIENTATION to "orientation",
            ActivityInfo.CONFIG_SCREEN_LAYOUT to "screenLayout",
            ActivityInfo.CONFIG_UI_MODE to "uiMode",
            ActivityInfo.CONFIG_SCREEN_SIZE to "screenSize",
            ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE to "smallestScreenSize",
            ActivityInfo.CONFIG_DENSITY to "density",
            ActivityInfo.CONFIG_LAYOUT_DIRECTION to "layoutDirection",
            ActivityInfo.CONFIG_COLOR_MODE to "colorMode",
            ActivityInfo.CONFIG_FONT_SCALE to "fontScale",
        ).filter { (bit, _) -> mask and bit != 0 }

        // Clears every matched bit from mask, so what remains is only bits the table does not
        // list. For CONFIG_ORIENTATION or CONFIG_SCREEN_SIZE, both bits clear, known is 0 and the
        // result is "orientation|screenSize"; any extra unlisted bit would remain and be appended
        // as one hex entry.
        val known = flags.fold(mask) { acc, (bit, _) -> acc and bit.inv() }
        val names = flags.map { it.second}
        return (if (known == 0) names else names + "0x${Integer.toHexString(known)}").joinToString("|")
    }

    /**
     * Краткая сводка конфигурации в одну строку лога.
     */
    private fun describe(configuration: Configuration): String =
        buildString {
            // Short keys separated by spaces; screenLayout and uiMode are bit fields, so they are
            // printed in hex.
            append("o=").append(configuration.orientation)
            append(" w=").append(configuration.screenWidthDp)
            append(" h=").append(configuration.screenHeightDp)
            append(" sw=").append(configuration.smallestScreenWidthDp)
            append(" dpi=").append(configuration.densityDpi)
            append(" sl=0x").append(Integer.toHexString(configuration.screenLayout))
            append(" ui=0x").append(Integer.toHexString(configuration.uiMode))
            // fontScale becomes a truncated percent, e.g. 1.5 gives 150.
            append(" fs=").append((configuration.fontScale * 100).toInt())
            append(" nav=").append(configuration.navigation)
            append(" kb=").append(configuration.keyboard)
            // Locale tags are cut to 24 characters to keep the line short.
            append(" loc=").append(configuration.locales.toLanguageTags().take(24))
        }
}
