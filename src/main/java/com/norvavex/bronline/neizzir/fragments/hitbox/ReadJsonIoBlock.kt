/*
 * Loads hitbox.json from the app's private files directory on the IO dispatcher. If the file is
 * absent, it first writes buildScaledJson(20) there. It returns the file together with its parsed
 * content.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.annotation.SuppressLint
import android.content.Context
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("UseKtx")
internal suspend fun readJsonIoBlock(context: Context): Pair<File, JSONObject> = withContext(Dispatchers.IO) {
    val outFile = File(context.filesDir, "hitbox.json")
    if (!outFile.exists()) {
        FileWriter(outFile).use { it.write(HitboxConfigManager.buildScaledJson(20)) }
    }
    val json = JSONObject(outFile.readText())
    Pair(outFile, json)
}
