/*
 * Gives the tests that start NEIZZIR helpers for the host around it: a default crash handler, a
 * working network, and resets of state that is kept across tests in static fields and on disk.
 */
package com.norvavex.bronline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests that start NEIZZIR need of the host around it. */
object TestHost {
    /**
     * SupportCrash hands a crash on to the handler that was there before it, and ends the process
     * when there is none (a plain JVM has none): keep the test JVM's default.
     */
    fun keepUncaughtDefault() {
        // Installs a handler only when none exists, so one set by the test runner is kept; it
        // prints in the same form as the JVM's own default.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                System.err.print("Exception in thread \"${t.name}\" ")
                e.printStackTrace()
            }
    }

    /** A validated internet connection, which the key check and the presence service wait for. */
    fun networkUp(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Puts both flags on the network that the connectivity service reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** FileProvider keeps each authority's folders for the process; a test's folders are gone after it. */
    fun forgetFileProviderFolders() {
        // Reads the private static cache by reflection and empties it, so the next lookup builds
        // its folders for the current test.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** The router keeps the content server's checksums for a minute, across tests: an earlier test's go. */
    fun forgetRouterChecksums() = NetworkRuntime.router.lastGoodCache.let { cache ->
        (cache.javaClass.getDeclaredField("directory").apply { isAccessible = true }.get(cache) as File).deleteRecursively()
    }
}
