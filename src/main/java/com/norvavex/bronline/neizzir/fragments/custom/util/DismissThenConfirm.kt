/*
 * Closes the referenced dialog, then runs the required onConfirm callback; an unset dialog
 * reference throws, so onConfirm never runs in that case.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissThenConfirm(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val onConfirm: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
        onConfirm.invoke()
    }
}
