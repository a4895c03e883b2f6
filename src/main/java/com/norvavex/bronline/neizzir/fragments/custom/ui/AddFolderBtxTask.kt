/*
 * Installs the .btx files found directly in a folder as custom textures, then on the main thread
 * dismisses the dialog and reports the outcome: no files, installed, or the error.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog

import com.norvavex.bronline.neizzir.activities.main.util.CustomResources

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddFolderBtxTask(
    private val folder: File,
    private val fragment: CustomSbFragment,
    private val dialog: Dialog,
) {
    suspend operator fun invoke() {
        try {
            // The match ignores case, so a.BTX counts too; listFiles returns null for a missing or
            // unreadable folder, and that null is treated as an empty list.
            val btxFiles = folder.listFiles { _, name -> name.endsWith(".btx", ignoreCase = true) }?.toList().orEmpty()
            if (btxFiles.isEmpty()) {
                withContext(Dispatchers.Main) { AddFolderBtxNoFilesToast(dialog, fragment).show() }
                return
            }
            CustomResources.installTextures(fragment.requireContext(), btxFiles)
            withContext(Dispatchers.Main) { AddFolderBtxInstalledToast(dialog, fragment).show() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { AddFolderBtxErrorToast(dialog, fragment, e).show() }
        }
    }
}
