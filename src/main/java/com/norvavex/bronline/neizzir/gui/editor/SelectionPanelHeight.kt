/*
 * Returns a copy of the captured patch with height shifted by delta and clamped between 30 and the
 * design height.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlin.ranges.coerceIn

internal class SelectionPanelHeight(private val selected: GuiHudElementPatch) : (Float) -> GuiHudElementPatch {
    override fun invoke(delta: Float): GuiHudElementPatch =
        selected.copy(height = (selected.height + delta).coerceIn(30f, GuiHudDefaults.DESIGN_HEIGHT))
}
