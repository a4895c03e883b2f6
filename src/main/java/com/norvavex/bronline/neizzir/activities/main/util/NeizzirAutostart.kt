/*
 * Stores one on/off setting as NEIZZIR/neizzir_autostart.txt under the app's private files
 * directory. Enabling writes "1", and disabling deletes the file. On reading, a missing file, any
 * other content, or any error counts as off.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Хранит настройку «Автозапуск NEIZZIR» в отдельном файле.
 * Файл находится в приватной папке NEIZZIR/, которая удаляется при очистке данных приложения.
 */
object NeizzirAutostart {

    private const val FILE_NAME = "neizzir_autostart.txt"

    /**
     * Creates the NEIZZIR directory on demand. A mkdirs failure is not reported here and surfaces
     * later as a read or write error, which both callers catch.
     */
    private fun getFile(context: Context): File {
        val dir = File(context.filesDir, "NEIZZIR")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, FILE_NAME)
    }

    @JvmStatic
    fun setAutostartEnabled(context: Context, enabled: Boolean) {
        // runCatching swallows any write or delete failure, so the stored setting can silently
        // stay as it was.
        runCatching {
            val f = getFile(context)
            if (enabled) {
                f.writeText("1")
            } else {
                if (f.exists()) f.delete()
            }
        }
    }

    @JvmStatic
    fun isAutostartEnabled(context: Context): Boolean {
        return try {
            val f = getFile(context)
            // trim lets whitespace or a trailing newline around the 1 still read as enabled.
            if (f.exists()) f.readText().trim() == "1" else false
        } catch (e: Exception) {
            false
        }
    }
}
