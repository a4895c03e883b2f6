/*
 * Serializable radar outline choice: round, square, or rounded.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlinx.serialization.Serializable

@Serializable
enum class RadarShape {
    ROUND,
    SQUARE,
    ROUNDED
}
