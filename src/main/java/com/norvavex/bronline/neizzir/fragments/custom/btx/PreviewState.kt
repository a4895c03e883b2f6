/*
 * Models a texture preview's state: still loading, ready with a PNG file, or failed with a reason
 * string.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

import java.io.File

/**
 * Состояние предпросмотра текстуры.
 */
sealed class PreviewState {
    object Loading : PreviewState()
    data class Ready(val pngFile: File) : PreviewState()
    data class Failed(val reason: String) : PreviewState()
}
