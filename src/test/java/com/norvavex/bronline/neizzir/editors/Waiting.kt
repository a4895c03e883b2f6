/*
 * Gives Robolectric tests a polling wait that drains the main looper every 10 ms until the
 * condition holds, or fails with "timed out" after the timeout.
 */
package com.norvavex.bronline.neizzir.editors

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; editor work hops between IO threads and main. */
internal fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
