/*
 * Runs a supplied foliage installer and shows its status and progress in a progress dialog, then
 * dismisses the dialog and reports how it went. The installer's callbacks and all UI work run on
 * the main dispatcher. On success the foliage adapter takes the manager's selected color.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.content.Context
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.manager.FoliageManager
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun CustomSbFragment.installFoliage(
    installer: suspend (
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (done: Int, total: Int) -> Unit
    ) -> FoliageManager.Result,
    progress: LauncherDialogHelper.ProgressHandle,
    ctx: Context
) {
    try {
        // Installer callbacks switch to the main thread before touching the progress dialog
        val result = installer(
            { msg -> withContext(Dispatchers.Main) { progress.setMessage(msg) } },
            { done, total ->
                withContext(Dispatchers.Main) {
                    // For example, done = 3 and total = 10 shows "3 / 10" in the dialog text.
                    progress.setProgress(done, total, "Обработано $done / $total...")
                }
            }
        )
        withContext(Dispatchers.Main) {
            progress.dismiss()
            NeizzirToast.show(
                ctx,
                "✓ Листва установлена: ${result.appliedCount} текстур",
                Toast.LENGTH_LONG
            )
            // The safe call skips the refresh when no adapter is set.
            foliageAdapter?.updateColor(foliageManager.selectedColor)
        }
    } catch (e: Exception) {
        // CancellationException is an Exception, so it lands here and must be rethrown for
        // cancellation to keep propagating.
        if (e is CancellationException) {
            // NonCancellable lets the dismiss run even though the coroutine is already cancelled.
            withContext(NonCancellable + Dispatchers.Main) { progress.dismiss() }
            throw e
        }
        withContext(Dispatchers.Main) {
            progress.dismiss()
            NeizzirToast.show(ctx, "Ошибка: ${e.message}", Toast.LENGTH_LONG)
        }
    }
}
