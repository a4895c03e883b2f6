/*
 * Closes the basic editor dialog, if the shared reference holds one yet, then asks the manager to
 * open the advanced editor.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class BasicEditorAdvancedAction(private val dialog: Ref.ObjectRef<AlertDialog?>, private val manager: SkySettingsManager) : () -> Unit {
    override fun invoke() {
        dialog.element?.dismiss()
        manager.showAdvancedEditorDialog()
    }
}
