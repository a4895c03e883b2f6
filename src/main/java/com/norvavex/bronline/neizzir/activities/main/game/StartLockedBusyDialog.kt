/*
 * Creates the busy dialog for the update check, shows it and returns its handle to the caller.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

/**
 * Show the busy dialog for the update check.
 */
internal suspend fun startLockedBusyDialog(activity: Activity): LauncherDialogHelper.ProgressHandle {
    val busyDialog = LauncherDialogHelper.createBusyDialog(
        activity,
        "Проверка обновления",
        "Идет поиск лучшего сервера..."
    )
    // The dialog is already on screen by the time the handle reaches the caller.
    busyDialog.show()
    return busyDialog
}
