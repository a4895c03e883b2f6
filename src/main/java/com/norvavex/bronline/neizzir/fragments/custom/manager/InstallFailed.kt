/*
 * A failure callback for installation that closes the progress dialog if it is still open and
 * shows the exception message in a toast.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog

/** Сбой при установке модели. */
private class InstallFailed(
    private val dialog: AlertDialog,
    private val manager: ModelsManager,
    private val e: Exception,
) : () -> Unit {
    override fun invoke() {
        if (dialog.isShowing) dialog.dismiss()
        // If the exception has no message, the template prints the word "null".
        manager.toast("Ошибка установки: ${e.message}")
    }
}
