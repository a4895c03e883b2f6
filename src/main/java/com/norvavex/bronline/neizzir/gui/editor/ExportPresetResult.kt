package com.norvavex.bronline.neizzir.gui.editor

import java.io.File

private suspend fun GuiEditorActivity.exportPresetResult(
    handle: GuiPresetHandle,
    output: File,
): Result<File> {
    // Exceptions from exportPreset become a failed Result instead of propagating to the caller.
    return runCatching {
        presetRepository.exportPreset(
            handle,
            output,
        )
    }
}
