/*
 * Only when hitbox.json is absent from internal storage, this creates it from the scaled JSON
 * built for initialPercent and then mirrors it outward; an existing file is never touched.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileWriter

suspend fun ensureExistsIO(context: Context, initialPercent: Int) {
    withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "hitbox.json")

        if (!file.exists()) {
            FileWriter(file).use {
                it.write(
                    HitboxConfigManager.buildScaledJson(initialPercent)
                )
            }
            HitboxConfigManager.copyToExternalIO(context)
        }
    }
}
