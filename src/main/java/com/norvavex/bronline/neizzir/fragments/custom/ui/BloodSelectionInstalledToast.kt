/*
 * Dismisses the given dialog and shows a short toast confirming that the selected blood folder was
 * installed.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal class BloodSelectionInstalledToast(
    private val dialog: Dialog,
    private val fragment: CustomSbFragment,
) {
    fun show() {
        dialog.dismiss()
        NeizzirToast.show(
            fragment.requireContext(),
            "✓ Кровь установлена",
            Toast.LENGTH_SHORT,
        )
    }
}
