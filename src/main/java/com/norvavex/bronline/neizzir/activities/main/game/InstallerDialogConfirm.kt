/*
 * On confirm, dismisses the installer dialog, then opens the download dialog, which is given a
 * callback that runs onDismiss.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Activity
import android.app.Dialog

internal sealed interface InstallerDialogConfirm {
    class init(
        private val dialog: Dialog,
        private val activity: Activity,
        private val onDismiss: () -> Unit
    ) : InstallerDialogConfirm {
        operator fun invoke() {
            dialog.dismiss()
            InstallerManager.showDownloadDialog(activity) { onDismiss.invoke() }
        }
    }
}
