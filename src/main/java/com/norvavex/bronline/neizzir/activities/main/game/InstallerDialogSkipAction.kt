/*
 * Runs when the installer dialog is skipped: it dismisses the dialog, then calls the onSkip
 * callback.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Dialog

internal class InstallerDialogSkipAction(
    private val dialog: Dialog,
    private val onSkip: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        onSkip()
    }
}
