package com.norvavex.bronline.neizzir.gui.editor

/**
 * Exceptions thrown while saving are returned as a failed Result instead.
 */
private suspend fun GuiEditorActivity.savePresetResult(preset: GuiEditorPreset): Result<GuiPresetHandle> = runCatching {
    presetRepository.savePreset(
        preset = preset,
        payloads = payloads,
        sourcePreset = sourcePreset,
    )
}
