/*
 * Overwrites the file with the given text on the IO dispatcher. FileWriter truncates the old
 * content, and use closes the writer even if write throws.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.annotation.SuppressLint
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("UseKtx")
internal suspend fun writeJsonIoBlock(file: File, jsonText: String): Unit = withContext(Dispatchers.IO) {
    FileWriter(file).use { it.write(jsonText) }
}
