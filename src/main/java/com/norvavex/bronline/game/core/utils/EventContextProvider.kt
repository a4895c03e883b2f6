/*
 * Keeps the GL description once it is set, and logs it to Crashlytics so later reports carry it.
 */
package com.norvavex.bronline.game.core.utils

/** What the crash and event reports say about the device: its graphics (GL vendor, renderer, version). */
object EventContextProvider {
    var graphics: String? = null
        private set

    fun setGraphics(vendor: String?, renderer: String?, version: String?) {
        // Null parts print as the word null, as in "a / null / c".
        graphics = "$vendor / $renderer / $version"
        crashlyticsLog("graphics: $graphics", "EVENT_CONTEXT")
    }
}
