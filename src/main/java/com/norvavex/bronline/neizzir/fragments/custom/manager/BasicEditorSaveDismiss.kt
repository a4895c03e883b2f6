/*
 * Shows a toast confirming the save, then dismisses the dialog in the shared reference; a null
 * reference skips only the dismiss.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class BasicEditorSaveDismiss(private val manager: SkySettingsManager, private val dialog: Ref.ObjectRef<AlertDialog?>) : () -> Unit {
    override fun invoke() {
        manager.toast("Базовые настройки сохранены")
        dialog.element?.dismiss()
    }
}
