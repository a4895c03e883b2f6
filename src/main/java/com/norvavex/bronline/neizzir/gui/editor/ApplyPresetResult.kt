package com.norvavex.bronline.neizzir.gui.editor

private suspend fun GuiEditorActivity.applyPresetResult(
    handle: GuiPresetHandle,
): Result<GuiPresetApplier.Result> {
    // Exceptions from applyPreset become a failed Result instead of propagating to the caller.
    return runCatching { presetApplier.applyPreset(handle) }
}
