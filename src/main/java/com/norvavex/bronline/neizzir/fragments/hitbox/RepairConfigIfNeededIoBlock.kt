/*
 * Checks hitbox.json on the IO dispatcher and rewrites it when it is missing, unparsable, has
 * fewer nodes than the stock list, or has nodes that need fixing. Every rewrite is followed by
 * copyToExternalIO. The result is true exactly when the file was rewritten.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("UseKtx")
internal suspend fun repairConfigIfNeededIoBlock(context: Context, initialPercent: Int): Boolean = withContext(Dispatchers.IO) {
    val outFile = File(context.filesDir, "hitbox.json")
    try {
        if (!outFile.exists()) {
            FileWriter(outFile).use { it.write(HitboxConfigManager.buildScaledJson(initialPercent)) }
            HitboxConfigManager.copyToExternalIO(context)
            return@withContext true
        }

        // Malformed text throws a JSONException, which lands in the catch below and regenerates
        // the whole file.
        val json = JSONObject(outFile.readText())
        val nodes = json.optJSONArray("nodes")

        // Missing or truncated node list: regenerate the whole config
        if (nodes == null || nodes.length() < HitboxConfigManager.getStockNodes().length()) {
            FileWriter(outFile).use { it.write(HitboxConfigManager.buildScaledJson(initialPercent)) }
            HitboxConfigManager.copyToExternalIO(context)
            return@withContext true
        }

        // Only json is written below, so any correction must be made on this nodes array, which
        // optJSONArray takes from inside json.
        val modified = HitboxConfigManager.sanitizeNodes(nodes)

        if (modified) {
            FileWriter(outFile).use { it.write(json.toString(4)) }
            HitboxConfigManager.copyToExternalIO(context)
            Log.d("HitboxConfig", "Config repaired automatically")
            return@withContext true
        }

        // The config is valid and unchanged, so nothing is written or copied out.
        return@withContext false

    } catch (e: Exception) {
        // Any failure, including a parse error, falls back to a fresh scaled config. An exception
        // thrown inside this fallback reaches the caller.
        Log.e("HitboxConfig", "repairConfigIfNeededIO failed: ${e.message}")
        FileWriter(outFile).use { it.write(HitboxConfigManager.buildScaledJson(initialPercent)) }
        HitboxConfigManager.copyToExternalIO(context)
        return@withContext true
    }
}
