/*
 * Downloads the installer and updates the percent label as it goes. It then closes the dialog and
 * either installs the package and calls onDone, or shows the error dialog and hands it onDone.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog
import android.widget.TextView

internal sealed interface ShowDownloadDialogAction {
    class init(
        private val activity: Activity,
        private val dialog: Dialog,
        private val onDone: () -> Unit,
        private val percentTv: TextView,
        private val titleTv: TextView
    ) : ShowDownloadDialogAction {
        suspend operator fun invoke() {
            val apk = InstallerManager.downloadInstaller(activity) { pct ->
                percentTv.text = "$pct%"
                // At 100 percent the title changes to the installing text.
                if (pct == 100) titleTv.text = "Установка…"
            }
            // The dialog is dismissed on both outcomes before installing or reporting the error.
            dialog.dismiss()
            if (apk != null) {
                InstallerManager.installApk(activity, apk)
                onDone.invoke()
            } else InstallerManager.showErrorDialog(activity, onDone)
        }
    }
}
