/*
 * Installs a folder's .btx files as a "buttons" catalog item named after the folder, then
 * dismisses the dialog with a matching toast on the main dispatcher.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomSbFragment.installButtonsFolder(folder: File, dialog: Dialog) {
    try {
        // The suffix match is case-sensitive; listFiles returns null for a non-directory or an I/O
        // error, which becomes an empty list and takes the no-files branch.
        val btxFiles = folder.listFiles { _, name -> name.endsWith(".btx") }?.toList() ?: emptyList()

        if (btxFiles.isEmpty()) {
            withContext(Dispatchers.Main) { showButtonsNoBtxToast(dialog) }
            return
        }

        CustomResources.installCatalogItem(requireContext(), "buttons", folder.name, btxFiles)

        withContext(Dispatchers.Main) { showButtonsInstalledToast(dialog) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showButtonsErrorToast(dialog, e) }
    }
}
