/*
 * Dismisses the given dialog, then shows a short toast reporting the exception's message through
 * the fragment's context.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal class AddFolderBtxErrorToast(
    private val dialog: Dialog,
    private val fragment: CustomSbFragment,
    private val e: Exception,
) {
    fun show() {
        dialog.dismiss()
        // A null message is printed as the text null.
        NeizzirToast.show(fragment.requireContext(), "Ошибка: ${e.message}", Toast.LENGTH_SHORT)
    }
}
