/*
 * Moves the captured patch's y by delta, clamped from 0 to the design height; repeated calls start
 * from the captured y.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlin.ranges.coerceIn

internal class SelectionPanelY(private val selected: GuiHudElementPatch) : (Float) -> GuiHudElementPatch {
    override fun invoke(delta: Float): GuiHudElementPatch =
        selected.copy(y = (selected.y + delta).coerceIn(0f, GuiHudDefaults.DESIGN_HEIGHT))
}
