/*
 * Dismisses the dialog and shows a short toast reporting siteM16.btx as not found, when the scope
 * folder lacks it.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

internal fun CustomSbFragment.showScopeMissingToast(dialog: Dialog) {
    dialog.dismiss()
    NeizzirToast.show(requireContext(), "siteM16.btx не найден", Toast.LENGTH_SHORT)
}
