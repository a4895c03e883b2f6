/*
 * Prepares the hitbox config and opens its editor. It ensures the file exists, repairs it if
 * needed, reads it, then closes the preloader and builds the dialog on uiScope. After a repair, a
 * notice about the automatic correction is shown first. The preloader is dismissed on success and
 * in both catch branches.
 */
package com.norvavex.bronline.neizzir.fragments.hitbox

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException

@SuppressLint("UseKtx")
internal suspend fun showEditorBlock(context: Context, preloader: AlertDialog, uiScope: CoroutineScope) {
    try {
        HitboxConfigManager.ensureExistsIO(context)
        val repaired = HitboxConfigManager.repairConfigIfNeededIO(context)
        val (file, json) = HitboxConfigManager.readJsonIO(context)
        preloader.dismiss()
        if (repaired) {
            com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast.show(context, "Обнаружены некорректные значения хитбокса, они исправлены автоматически", 1)
        }
        HitboxConfigManager.buildDialog(context, file, json, uiScope)
    } catch (e: JSONException) {
        preloader.dismiss()
        Log.e("HitboxConfig", "JSON error: ${e.message}")
        com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast.show(context, "Ошибка JSON", 0)
    } catch (e: Exception) {
        preloader.dismiss()
        com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast.show(context, "Ошибка: ${e.message}", 0)
    }
}
