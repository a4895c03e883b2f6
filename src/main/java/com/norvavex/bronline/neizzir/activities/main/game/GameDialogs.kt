package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.neizzir.activities.main.util.CacheValidationState
import com.norvavex.bronline.neizzir.activities.main.util.FileCheckResult
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.fragments.custom.util.ProgressDialogHelper

/** The launch pipeline's dialogs (GameStarter and the steps beside it). */
fun showProgress(activity: Activity): Dialog =
    ProgressDialogHelper.show(activity, title = "Запуск игры", message = "Подготовка к запуску игры...")

fun showInfo(activity: Activity, title: String, message: String) {
    LauncherDialogHelper.showConfirmDialog(context = activity, title = title, message = message, negativeText = null) {}
}

fun showFailure(activity: Activity, title: String, error: Exception) {
    showInfo(activity, title, error.message ?: error.javaClass.simpleName)
}

/** The cache does not match the patch index: the Installer puts the game files right. */
fun showInstallDialog(activity: Activity, mismatches: List<FileCheckResult>, state: CacheValidationState) {
    val names = mismatches.take(5).joinToString("\n") { it.entry.path + it.entry.name }
    LauncherDialogHelper.showConfirmDialog(
        context = activity,
        title = if (state == CacheValidationState.OUTDATED) "Файлы игры устарели" else "Файлы игры повреждены",
        message = "Не совпадают файлов: ${mismatches.size}\n$names\n\nУстановите файлы игры через Installer.",
        confirmText = "Установить",
    ) { InstallerManager.showDownloadDialog(activity) {} }
}

fun openGameActivity(activity: Activity, mode: String, nickname: String) {
    activity.startActivity(
        Intent(activity, JNIActivity::class.java)
            .putExtra("mode", mode)
            .putExtra("nickname", nickname)
    )
}
