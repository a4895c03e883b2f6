/*
 * Installs a folder as a blood catalog item named after the folder if it holds both particle.cfg
 * and bloodsplat2.btx, then on the main thread dismisses the dialog and reports the outcome.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog

import com.norvavex.bronline.neizzir.activities.main.util.CustomResources

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BloodSelectionTask(
    private val folder: File,
    private val fragment: CustomSbFragment,
    private val dialog: Dialog,
) {
    suspend operator fun invoke() {
        try {
            val cfg = File(folder, "particle.cfg")
            val btx = File(folder, "bloodsplat2.btx")
            // If either file is missing, the task stops here before anything is installed.
            if (!cfg.exists() || !btx.exists()) {
                withContext(Dispatchers.Main) { BloodSelectionNoFilesToast(dialog, fragment).show() }
                return
            }
            CustomResources.installCatalogItem(fragment.requireContext(), "blood", folder.name, listOf(cfg, btx))
            withContext(Dispatchers.Main) { BloodSelectionInstalledToast(dialog, fragment).show() }
        } catch (e: Exception) {
            // Exceptions from the install or from requireContext end up in the error toast.
            withContext(Dispatchers.Main) { BloodSelectionErrorToast(dialog, fragment, e).show() }
        }
    }
}
