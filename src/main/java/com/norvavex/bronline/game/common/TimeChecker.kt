/*
 * Rate-limits an action on the monotonic elapsed-realtime clock: ifAccess passes at most once per
 * given interval.
 */
package com.norvavex.bronline.game.common

import android.os.SystemClock

/** Lets an action through at most once per interval (e.g. against double taps). */
class TimeChecker {
    private var lastAccess = 0L

    fun ifAccess(intervalMillis: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Zero means nothing has passed yet, so the first call always passes. A refused call
        // leaves lastAccess alone: with 400 ms and a pass at 1000, calls at 1300 fail and one at
        // 1400 passes.
        if (lastAccess != 0L && now - lastAccess < intervalMillis) return false
        lastAccess = now
        return true
    }
}
