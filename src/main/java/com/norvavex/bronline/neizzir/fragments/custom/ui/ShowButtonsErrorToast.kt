/*
 * Dismisses the dialog and shows a short toast with the exception's message after an error label,
 * for failed button installs.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun CustomSbFragment.showButtonsErrorToast(dialog: Dialog, e: Exception) {
    dialog.dismiss()
    NeizzirToast.show(requireContext(), "Ошибка: ${e.message}", Toast.LENGTH_SHORT)
}
