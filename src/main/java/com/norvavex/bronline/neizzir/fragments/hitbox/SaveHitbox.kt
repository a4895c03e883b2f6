/*
 * Saves the config through saveJsonIO and reports the outcome in a toast, including the exception
 * message on failure.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.content.Context
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

internal suspend fun saveHitbox(
    scope: CoroutineScope,
    context: Context,
    repairedBeforeSave: Boolean,
    file: File,
    json: JSONObject
) {
    val result = runCatching {
        HitboxConfigManager.saveJsonIO(context, file, json)
    }

    result
        .onSuccess {
            // The flag comes from onSaveClick and is true when sanitizeNodes reported a repair,
            // which selects the longer message saying that values were corrected.
            val msg = if (repairedBeforeSave) {
                "Сохранено, некорректные значения исправлены автоматически"
            } else {
                "Сохранено"
            }

            NeizzirToast.show(context, msg, Toast.LENGTH_SHORT)
        }
        .onFailure { e ->
            NeizzirToast.show(
                context,
                "Ошибка сохранения: ${e.message}",
                Toast.LENGTH_SHORT
            )
        }
}
