package com.norvavex.bronline.neizzir.gui.editor

import android.net.Uri
import java.io.File

private suspend fun GuiEditorActivity.importPresetFromUriResult(
    uri: Uri,
): Result<GuiPresetHandle> {
    return runCatching {
        // The millisecond timestamp gives each import its own temp file.
        val tempZip = File(cacheDir, "gui_preset_import_${System.currentTimeMillis()}.zip")
        // A null stream becomes a failure rather than an empty ZIP.
        contentResolver.openInputStream(uri)?.use { input ->
            tempZip.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalArgumentException("ZIP не открылся.")
        presetRepository.importPreset(tempZip)
    }
}
