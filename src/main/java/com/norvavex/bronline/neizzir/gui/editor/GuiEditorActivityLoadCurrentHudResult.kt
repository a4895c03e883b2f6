package com.norvavex.bronline.neizzir.gui.editor

/**
 * A missing BPC yields an empty patch; read or parse errors become failures.
 */
private suspend fun GuiEditorActivity.loadCurrentHudResult(): Result<GuiHudPatch> = runCatching {
    if (bpcRepository.exists()) {
        GuiHudXamlPatcher.readPatch(bpcRepository.readHudXaml())
    } else {
        GuiHudPatch()
    }
}
