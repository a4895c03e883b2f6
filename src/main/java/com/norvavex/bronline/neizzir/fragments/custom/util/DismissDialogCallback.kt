package com.norvavex.bronline.neizzir.fragments.custom.util

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Dismisses the shared dialog. It throws UninitializedPropertyAccessException if invoked before
 * the box is set.
 */
internal class DismissDialogCallback(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : Function0<Unit> {
    override fun invoke() {
        // The dialog reference is filled in after the content is built
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
    }
}
