/*
 * Dismisses the dialog and shows a short toast saying there are no .btx files, when a buttons
 * folder has none.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun CustomSbFragment.showButtonsNoBtxToast(dialog: Dialog) {
    dialog.dismiss()
    NeizzirToast.show(requireContext(), "Нет .btx файлов", Toast.LENGTH_SHORT)
}
