/*
 * Copies the internal hitbox.json into the external files directory, at its root and in a NEIZZIR
 * subfolder, overwriting earlier copies; copy failures propagate to the caller.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Mirrors the internal config into the external files dir and its NEIZZIR subfolder
suspend fun copyToExternalIO(context: Context) {
    withContext(Dispatchers.IO) {
        val internalFile = File(context.filesDir, "hitbox.json")

        // May be null, in which case both targets are null and no copy happens.
        val externalDir = context.getExternalFilesDir(null)

        val rootFile = externalDir
            ?.let { File(it, "hitbox.json") }

        // The folder is created even when the internal file turns out to be missing.
        val neizzirFile = externalDir
            ?.let { File(it, "NEIZZIR").apply { mkdirs() }.resolve("hitbox.json") }

        if (!internalFile.exists()) return@withContext
        rootFile?.let { internalFile.copyTo(it, overwrite = true) }
        neizzirFile?.let { internalFile.copyTo(it, overwrite = true) }
    }
}
