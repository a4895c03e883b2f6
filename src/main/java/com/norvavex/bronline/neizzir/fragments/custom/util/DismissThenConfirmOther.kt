/*
 * Dismisses the dialog from the shared reference before calling onConfirm, so confirmation always
 * happens with the dialog closed; a null reference throws first.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissThenConfirmOther(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val onConfirm: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
        onConfirm.invoke()
    }
}
