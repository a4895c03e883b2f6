/*
 * Installs a scope by passing only the folder's siteM16.btx to CustomResources as a "scopes" item
 * named after the folder, then closes the dialog with a toast on the main dispatcher.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomSbFragment.installScopeFolder(folder: File, dialog: Dialog) {
    try {
        val sourceFile = File(folder, "siteM16.btx")

        if (!sourceFile.exists()) {
            withContext(Dispatchers.Main) { showScopeMissingToast(dialog) }
            return
        }

        CustomResources.installCatalogItem(requireContext(), "scopes", folder.name, listOf(sourceFile))

        withContext(Dispatchers.Main) { showScopeInstalledToast(dialog) }
    } catch (e: Exception) {
        // Any exception from the install or from requireContext lands here, so the dialog is still
        // closed.
        withContext(Dispatchers.Main) { showScopeErrorToast(dialog, e) }
    }
}
