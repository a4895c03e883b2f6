/*
 * A callback that pushes one completed-file count into the download dialog's progress bar and its
 * counter text.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView

/** Обновление диалога загрузки для файла. */
private class DownloadProgressUpdate(
    private val dialog: AlertDialog,
    private val bar: ProgressBar,
    private val done: Int,
    private val txt: TextView,
    private val toDownload: List<String>,
) : () -> Unit {
    override fun invoke() {
        // The update is dropped once the dialog is no longer showing.
        if (dialog.isShowing) {
            bar.progress = done
            txt.text = "$done / ${toDownload.size} файлов"
        }
    }
}
