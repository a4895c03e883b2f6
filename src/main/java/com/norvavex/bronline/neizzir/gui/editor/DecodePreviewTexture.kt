package com.norvavex.bronline.neizzir.gui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.norvavex.bronline.neizzir.converter.BtxPngConverter

private fun decodePreviewTexture(sourceName: String, bytes: ByteArray): kotlin.Result<Bitmap?> = runCatching {
    // Suffix check ignores case, and any other name is decoded unconverted.
    val pngBytes = if (sourceName.endsWith(".btx", ignoreCase = true)) {
        BtxPngConverter.btxToPng(bytes)
    } else {
        bytes
    }
    // decodeByteArray returns null for unreadable data, so success may hold no bitmap.
    BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
}
