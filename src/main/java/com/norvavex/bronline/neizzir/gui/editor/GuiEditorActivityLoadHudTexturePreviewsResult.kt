/*
 * Decodes preview bitmaps for the fixed HUD texture paths found in the repository listing, keyed
 * by path; any thrown exception becomes a failed Result.
 */
package com.norvavex.bronline.neizzir.gui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun GuiEditorActivity.loadHudTexturePreviewsResult(): Result<Map<String, Bitmap>> = runCatching {
    val byPath = textureRepository.listHudTextures().associateBy { it.archivePath }
    GuiEditorActivity.previewTexturePaths
        .mapNotNull { path ->
            val entry = byPath[path] ?: return@mapNotNull null
            val preview = textureRepository.previewFile(entry)
            // A null decode skips that path instead of failing the map.
            path to (BitmapFactory.decodeFile(preview.absolutePath) ?: return@mapNotNull null)
        }
        .toMap()
}
