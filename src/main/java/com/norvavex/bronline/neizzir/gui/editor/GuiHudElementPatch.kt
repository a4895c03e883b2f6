package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

/**
 * One HUD element in design pixels (1920x1080). [colorOverrides] holds its style keys: colours as
 * `#AARRGGBB`, numbers and "1"/"0" switches as text.
 */
@Serializable
data class GuiHudElementPatch(
    val id: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val scale: Float = 1f,
    val visible: Boolean = true,
    val colorOverrides: Map<String, String> = emptyMap(),
)
