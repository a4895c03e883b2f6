/*
 * A success callback for installation that closes the progress dialog if it is still open and
 * shows a toast with a check mark and the model id.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog

/** Установка успешно завершена. */
private class InstallSucceeded(
    private val dialog: AlertDialog,
    private val manager: ModelsManager,
    private val modelId: String,
) : () -> Unit {
    override fun invoke() {
        if (dialog.isShowing) dialog.dismiss()
        manager.toast("✓ Модель $modelId установлена")
    }
}
