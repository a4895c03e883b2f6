/*
 * Copies a raw resource into Custom/bots under the app's storage root, writing a temp file first
 * and then moving it over the target. Any exception during the copy or move deletes the temp file
 * and is rethrown to the caller.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.util.Log
import java.io.File

object BotsJsonCopier {
    private const val TAG = "BotsJsonCopier"
    private const val BOTS_FOLDER = "Custom/bots"

    fun copy(
        context: Context,
        rawResourceId: Int,
        outputFileName: String,
        overwrite: Boolean = true
    ): File {
        // Only the suffix is checked, case-insensitively: "bots.JSON" passes, "bots.txt" throws
        // IllegalArgumentException.
        require(outputFileName.endsWith(".json", ignoreCase = true)) {
            "Имя файла должно заканчиваться на .json"
        }

        val filesDir = context.getExternalFilesDir(null)
            ?: error("getExternalFilesDir(null) недоступна")

        // The root is the parent of the external files folder, so Custom/bots sits beside files,
        // not inside it.
        val appRootDir = filesDir.parentFile
            ?: error("Не удалось получить корневую папку приложения")

        val botsDir = File(appRootDir, BOTS_FOLDER)
        if (!botsDir.exists() && !botsDir.mkdirs()) {
            error("Не удалось создать папку: ${botsDir.absolutePath}")
        }

        val outputFile = File(botsDir, outputFileName)

        // With overwrite false, an existing file is returned as is and the resource is never
        // opened.
        if (outputFile.exists() && !overwrite) {
            Log.i(TAG, "Файл уже существует: ${outputFile.absolutePath}")
            return outputFile
        }

        val tempFile = File(botsDir, "$outputFileName.tmp")

        try {
            context.resources.openRawResource(rawResourceId).use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }

            // The old file is removed first because renameTo is not guaranteed to replace an
            // existing target.
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    error("Не удалось удалить старый файл: ${outputFile.absolutePath}")
                }
            }

            // If the rename fails, the temp file's contents are copied over the target instead.
            if (!tempFile.renameTo(outputFile)) {
                tempFile.copyTo(outputFile, overwrite = true)
                tempFile.delete()
            }

            Log.i(TAG, "JSON успешно скопирован: ${outputFile.absolutePath}")
            return outputFile
        } catch (e: Exception) {
            tempFile.delete()
            Log.e(TAG, "Ошибка копирования $outputFileName", e)
            throw e
        }
    }
}
