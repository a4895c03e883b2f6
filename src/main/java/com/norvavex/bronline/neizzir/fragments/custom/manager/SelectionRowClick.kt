/*
 * Row click handler for a selection list dialog: it records the chosen index and its label on the
 * binding, notifies the callback, then closes the dialog.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SelectionRowClick(
    private val binding: SkySettingsManager.SelectionBinding,
    private val which: Int,
    private val onSelected: (Int) -> Unit,
    private val dialog: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    override fun invoke() {
        binding.selectedIndex = which
        // which must be a valid index into entries, or this line throws before the callback runs.
        binding.valueView.text = binding.entries[which]
        onSelected(which)
        dialog.element?.dismiss()
    }
}
