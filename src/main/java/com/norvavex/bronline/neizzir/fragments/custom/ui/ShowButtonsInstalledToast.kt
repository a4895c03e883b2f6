/*
 * Dismisses the dialog and shows a short toast confirming the buttons were installed, after a
 * successful button-folder install.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun CustomSbFragment.showButtonsInstalledToast(dialog: Dialog) {
    dialog.dismiss()
    NeizzirToast.show(requireContext(), "✓ Кнопки установлены", Toast.LENGTH_SHORT)
}
