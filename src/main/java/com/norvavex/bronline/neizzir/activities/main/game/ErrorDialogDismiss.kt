/*
 * Closes the error dialog first and then runs onDone, so onDone runs with the dialog already
 * dismissed.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import android.app.Dialog

internal fun interface ErrorDialogDismiss : () -> Unit {
    class init(private val dialog: Dialog, private val onDone: () -> Unit) : ErrorDialogDismiss {
        override fun invoke() {
            dialog.dismiss()
            onDone.invoke()
        }
    }
}
