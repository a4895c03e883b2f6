/*
 * Dismisses the given dialog, then shows a short toast with the exception's message when
 * installing a blood folder fails.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal class BloodSelectionErrorToast(
    private val dialog: Dialog,
    private val fragment: CustomSbFragment,
    private val e: Exception,
) {
    fun show() {
        dialog.dismiss()
        NeizzirToast.show(
            fragment.requireContext(),
            "Ошибка: ${e.message}",
            Toast.LENGTH_SHORT,
        )
    }
}
