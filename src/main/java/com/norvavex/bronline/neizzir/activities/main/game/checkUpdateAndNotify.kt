/*
 * Starts an update check, then warns the user that the launcher needs updating.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.updates.UpdateManager
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun checkUpdateAndNotify(activity: Activity) {
    val updateManager = UpdateManager(activity)
    updateManager.checkForUpdate()
    // Shown every time after checkForUpdate returns; no result from the check gates it.
    NeizzirToast.show(activity, "Нужно обновить лаунчер перед запуском игры", Toast.LENGTH_LONG)
}
