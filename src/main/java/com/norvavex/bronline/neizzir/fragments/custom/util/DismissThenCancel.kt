/*
 * Dismisses the dialog held in the shared reference, then runs the optional cancel callback; an
 * unset reference throws before onCancel can run.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissThenCancel(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val onCancel: (() -> Unit)?,
) : Function0<Unit> {
    override fun invoke() {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
        onCancel?.invoke()
    }
}
