/*
 * Dismisses the referenced dialog first, then calls onCancel if one was given; if the reference is
 * still null, it throws and nothing is cancelled.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissThenCancelOther(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val onCancel: (() -> Unit)?,
) : Function0<Unit> {
    override fun invoke() {
        (dialog.element ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
        onCancel?.invoke()
    }
}
