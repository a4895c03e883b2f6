/*
 * Runs when the installer dialog is closed: it dismisses the dialog, then calls the onDismiss
 * callback.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Dialog

internal class InstallerDialogCloseAction(
    private val dialog: Dialog,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        onDismiss()
    }
}
