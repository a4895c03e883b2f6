/*
 * A callback that moves the open progress dialog from the download stage to the packing stage by
 * replacing its title and status text.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog
import android.widget.TextView

/** Переключение диалога на этап упаковки. */
private class UnpackingProgressUpdate(
    private val dialog: AlertDialog,
    private val titleView: TextView,
    private val txt: TextView,
) : () -> Unit {
    override fun invoke() {
        // Nothing changes once the dialog has been closed.
        if (dialog.isShowing) {
            titleView.text = "Упаковка..."
            txt.text = "Обработка файлов..."
        }
    }
}
