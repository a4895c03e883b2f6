package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.neizzir.activities.main.util.CacheValidationState
import com.norvavex.bronline.neizzir.activities.main.util.FileCheckResult

/** The launch pipeline's dialogs (GameStarter and the steps beside it). */
fun showProgress(activity: Activity): Dialog {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setCancelable(false)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#CC0A0A0F")))
    val density = activity.resources.displayMetrics.density
    dialog.setContentView(LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val p = (24 * density).toInt()
        setPadding(p, p, p, p)
        addView(ProgressBar(activity).apply { isIndeterminate = true })
        addView(TextView(activity).apply {
            text = "Подготовка к запуску игры..."
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
        })
    })
    dialog.show()
    return dialog
}

fun showInfo(activity: Activity, title: String, message: String) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}

fun showFailure(activity: Activity, title: String, error: Exception) {
    showInfo(activity, title, error.message ?: error.javaClass.simpleName)
}

/** The cache does not match the patch index: the Installer puts the game files right. */
fun showInstallDialog(activity: Activity, mismatches: List<FileCheckResult>, state: CacheValidationState) {
    val names = mismatches.take(5).joinToString("\n") { it.entry.path + it.entry.name }
    AlertDialog.Builder(activity)
        .setTitle(if (state == CacheValidationState.OUTDATED) "Файлы игры устарели" else "Файлы игры повреждены")
        .setMessage("Не совпадают файлов: ${mismatches.size}\n$names\n\nУстановите файлы игры через Installer.")
        .setPositiveButton("Установить") { _, _ -> InstallerManager.showDownloadDialog(activity) {} }
        .setNegativeButton("Отмена", null)
        .show()
}

fun openGameActivity(activity: Activity, mode: String, nickname: String) {
    activity.startActivity(
        Intent(activity, JNIActivity::class.java)
            .putExtra("mode", mode)
            .putExtra("nickname", nickname)
    )
}
