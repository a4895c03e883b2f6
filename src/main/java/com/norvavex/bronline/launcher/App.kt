/*
 * Holds the application singleton and exposes the dependency component. The server list is read
 * again from a JSON file in app storage on every access; a missing or malformed file gives an
 * empty list.
 */
package com.norvavex.bronline.launcher

import android.app.Application
import java.io.File
import org.json.JSONArray

/** The application: its component injects the game screens. */
class App : Application() {

    /** The game servers of the launcher's `NEIZZIR/servers.json`, in its order (server ids count from 1). */
    val serverList: List<ServerName>
        get() = runCatching { JSONArray(File(filesDir, "NEIZZIR/servers.json").readText()) }.getOrNull()
            ?.let { servers -> List(servers.length()) { ServerName(servers.optJSONObject(it)?.optString("name").orEmpty()) } }
            .orEmpty()

    /**
     * Runs before any activity, so screens started afterwards can rely on instance being set.
     */
    override fun onCreate() {
        super.onCreate()
        // instance stays null until this line runs.
        instance = this
    }

    /** A game server as the game's screens name it. */
    data class ServerName(val firstName: String)

    companion object {
        @JvmStatic
        var instance: App? = null
            private set

        /**
         * Returns the single file-level component, the same object for every caller.
         */
        @JvmStatic
        fun appComponent(): ApplicationComponent = applicationComponent
    }
}
