package com.norvavex.bronline.neizzir.activities.main.game

import android.content.Context
import android.util.Log

import java.io.File

/**
 * HudConfigMigrator
 * Сервис для управления файлом настроек HUD.
 */
object HudConfigMigrator {
    private const val TAG = "HudConfigMigrator"
    private const val FILE_NAME = "custom-touchscreen.json"

    /**
     * Переносит custom-touchscreen.json со старого внешнего хранилища во внутреннее.
     */
    fun migrateTouchscreenJson(context: Context) {
        // Старый путь (во внешнем хранилище)
        val externalDir = context.getExternalFilesDir(null) ?: return
        val oldFile = File(externalDir, FILE_NAME)

        // Новый путь (во внутреннем хранилище)
        val newFile = File(context.filesDir, FILE_NAME)

        // Если старый файл есть, переносим его
        if (oldFile.exists()) {
            try {
                // With overwrite, an existing internal file is replaced, so the external copy
                // always wins.
                oldFile.copyTo(newFile, overwrite = true)
                // The original is deleted only after a successful copy. If the delete fails, both
                // files remain and the next call copies again.
                val deleted = oldFile.delete()
                if (deleted) {
                    Log.d(TAG, "Файл custom-touchscreen.json успешно перемещен во внутреннюю память.")
                } else {
                    Log.w(TAG, "Файл custom-touchscreen.json скопирован, но удалить оригинал не удалось.")
                }
            } catch (e: Exception) {
                // On failure the old file stays in place, so the next call retries the migration.
                Log.e(TAG, "Ошибка при перемещении файла custom-touchscreen.json", e)
            }
        }
    }
}
