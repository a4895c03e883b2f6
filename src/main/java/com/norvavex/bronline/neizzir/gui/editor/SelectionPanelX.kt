/*
 * Moves the captured patch's x by delta, clamped from 0 to the design width, so negative results
 * become 0.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlin.ranges.coerceIn

internal class SelectionPanelX(private val selected: GuiHudElementPatch) : (Float) -> GuiHudElementPatch {
    override fun invoke(delta: Float): GuiHudElementPatch =
        selected.copy(x = (selected.x + delta).coerceIn(0f, GuiHudDefaults.DESIGN_WIDTH))
}
