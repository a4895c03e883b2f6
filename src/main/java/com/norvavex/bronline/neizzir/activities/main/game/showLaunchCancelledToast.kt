/*
 * Shows a long launch-cancelled toast with the exception message, or a fixed
 * game-files-preparation text when the message is null.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun showLaunchCancelledToast(
    activity: Activity,
    e: Exception,
) {
    NeizzirToast.show(
        activity,
        "Запуск отменён: ${e.message ?: "не удалось подготовить файлы игры"}",
        Toast.LENGTH_LONG,
    )
}
