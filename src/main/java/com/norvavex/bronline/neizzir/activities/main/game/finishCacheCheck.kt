package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog

import com.norvavex.bronline.neizzir.activities.main.util.CacheCheckSummary

/**
 * Закрывает прогресс и показывает диалог установки
 * с найденными расхождениями и состоянием проверки.
 */
internal fun finishCacheCheck(
    progress: Dialog,
    activity: Activity,
    summary: CacheCheckSummary,
) {
    // Dismissed before the install dialog opens, so the two dialogs are never on screen together.
    progress.dismiss()
    showInstallDialog(activity, summary.mismatches, summary.state)
}
