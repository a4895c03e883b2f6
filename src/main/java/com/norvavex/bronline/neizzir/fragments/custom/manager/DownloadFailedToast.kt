/*
 * A callback with no arguments for a failed model download: it closes the progress dialog if it is
 * open and reports the model id in a toast.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog

/** Не удалось скачать все файлы модели. */
private class DownloadFailedToast(
    private val dialog: AlertDialog,
    private val manager: ModelsManager,
    private val modelId: String,
) : () -> Unit {
    override fun invoke() {
        if (dialog.isShowing) dialog.dismiss()
        manager.toast("Не удалось скачать все файлы модели $modelId")
    }
}
