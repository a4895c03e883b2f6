/*
 * Fetches a texture's preview file from the repository, turning any thrown exception into a failed
 * Result.
 */
package com.norvavex.bronline.neizzir.gui.editor

import java.io.File

internal suspend fun GuiEditorActivity.showTexturePreviewResult(entry: GuiTextureEntry): kotlin.Result<File> = runCatching {
    textureRepository.previewFile(entry)
}
