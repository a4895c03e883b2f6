/*
 * Installs a font from a folder. It requires arial.ttf in that folder, registers it with
 * CustomResources.installCatalogItem in the "fonts" catalog keyed by the folder name, and then
 * switches to the main thread to dismiss the dialog and toast the result. The missing-file,
 * success and failure paths all close the dialog.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import android.app.Dialog
import android.widget.Toast

import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installFontTask(
    folder: File,
    fragment: CustomSbFragment,
    dialog: Dialog
) {
    try {
        val font = File(folder, "arial.ttf")
        if (!font.exists()) {
            withContext(Dispatchers.Main) {
                dialog.dismiss()
                NeizzirToast.show(fragment.requireContext(), "Шрифт не найден", Toast.LENGTH_SHORT)
            }
            return
        }
        // This call stays on whatever dispatcher invoked the task, and only the single arial.ttf
        // file is passed in.
        CustomResources.installCatalogItem(fragment.requireContext(), "fonts", folder.name, listOf(font))
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            NeizzirToast.show(fragment.requireContext(), "✓ Шрифт установлен", Toast.LENGTH_SHORT)
        }
    } catch (e: Exception) {
        // Exceptions are caught rather than rethrown, so the caller sees only the toast and no
        // error.
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            NeizzirToast.show(fragment.requireContext(), "Ошибка: ${e.message}", Toast.LENGTH_SHORT)
        }
    }
}
