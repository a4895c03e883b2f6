/*
 * Installs an animation from a folder. It checks for ped.ani, registers it with
 * CustomResources.installCatalogItem in the "anim" catalog under the folder's name, then closes
 * the dialog and shows a toast on the main thread. The missing-file, success and exception paths
 * all dismiss the dialog.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installAnimationTask(
    folder: File,
    fragment: CustomSbFragment,
    dialog: Dialog
) {
    try {
        val ped = File(folder, "ped.ani")
        if (!ped.exists()) {
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                NeizzirToast.show(fragment.requireContext(), "ped.ani не найден", Toast.LENGTH_SHORT)
            }
            return
        }
        // Runs on the caller's dispatcher. Only ped.ani is handed over, and the folder itself is
        // passed just by name.
        CustomResources.installCatalogItem(fragment.requireContext(), "anim", folder.name, listOf(ped))
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            NeizzirToast.show(fragment.requireContext(), "✓ Анимация установлена", Toast.LENGTH_SHORT)
        }
    } catch (e: Exception) {
        // Any exception from the install call or the file check ends here, and a null message
        // shows as "Ошибка: null".
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            NeizzirToast.show(fragment.requireContext(), "Ошибка: ${e.message}", Toast.LENGTH_SHORT)
        }
    }
}
