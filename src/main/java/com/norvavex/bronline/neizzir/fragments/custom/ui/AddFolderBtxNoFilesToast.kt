/*
 * Dismisses the given dialog and shows a short toast saying the chosen folder held no .btx files
 * to add.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal class AddFolderBtxNoFilesToast(
    private val dialog: Dialog,
    private val fragment: CustomSbFragment,
) {
    fun show() {
        dialog.dismiss()
        NeizzirToast.show(fragment.requireContext(), "Нет .btx для добавления", Toast.LENGTH_SHORT)
    }
}
