package com.norvavex.bronline.neizzir.gui.editor

/**
 * Listing errors are returned as a failure instead of thrown.
 */
private suspend fun GuiEditorActivity.showTextureListDialogResult(): Result<List<GuiTextureEntry>> = runCatching {
    textureRepository.listHudTextures()
}
