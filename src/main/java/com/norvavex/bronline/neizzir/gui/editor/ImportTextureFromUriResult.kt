package com.norvavex.bronline.neizzir.gui.editor

import android.net.Uri

private suspend fun GuiEditorActivity.importTextureFromUriResult(
    uri: Uri,
    sourceName: String,
): Result<ByteArray> {
    return runCatching {
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("Файл не открылся: $sourceName")
        // An empty file fails here, and a null stream fails above; both become a failed Result.
        require(bytes.isNotEmpty()) { "Файл пустой: $sourceName" }
        bytes
    }
}
