/*
 * Maps a GradientAngle to the start and end points of a linear gradient brush.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.ui.geometry.Offset

/** A gradient's direction, clockwise from left-to-right. */
enum class GradientAngle {
    CW180,
}

data class GradientOffset(val start: Offset, val end: Offset)

/** Start and end of a linear gradient running in [angle] across its whole area. */
fun gradientOffset(angle: GradientAngle): GradientOffset = when (angle) {
    /**
     * Compose replaces an infinite x in a linear gradient with the drawn width. The gradient
     * therefore runs from the right edge to the left one.
     */
    GradientAngle.CW180 -> GradientOffset(start = Offset(Float.POSITIVE_INFINITY, 0f), end = Offset.Zero)
}
