package com.norvavex.bronline.neizzir.fragments.custom.btx

/**
 * Описание текстуры в архиве.
 */
data class BpcTextureEntry(
    val archivePath: String,
    val displayName: String,
    val sizeBytes: Long,
    val previewState: PreviewState = PreviewState.Loading,
    val isSelected: Boolean = false
)
