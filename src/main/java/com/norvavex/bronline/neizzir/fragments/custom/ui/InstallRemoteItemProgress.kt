/*
 * Wraps a ProgressHandle as a (done, total) callback, so loaders can report counts through a plain
 * function type.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

/** Обновляет прогресс загрузки файлов */
class InstallRemoteItemProgress(
    private val progress: LauncherDialogHelper.ProgressHandle
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        // For example, 3 of 10 gives the label "Загружено 3 / 10...".
        progress.setProgress(done, total, "Загружено ${done} / ${total}...")
    }
}
