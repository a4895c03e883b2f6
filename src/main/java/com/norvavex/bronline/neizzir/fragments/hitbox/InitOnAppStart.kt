/*
 * Runs the startup sequence: make sure the config exists, then repair it. An exception from either
 * step is logged instead of thrown, and a failure in the first step skips the repair.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope

suspend fun initOnAppStart(scope: CoroutineScope, context: Context) {
    val result = runCatching {
        HitboxConfigManager.ensureExistsIO(context)
        HitboxConfigManager.repairConfigIfNeededIO(context)
    }

    result.onFailure {
        Log.e("HitboxConfig", "initOnAppStart: ${it.message}")
    }
}
