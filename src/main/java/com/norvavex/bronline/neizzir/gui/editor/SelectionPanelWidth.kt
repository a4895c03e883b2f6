/*
 * Shifts the captured patch's width by delta, kept between 30 and the design width; each call
 * starts from the captured width.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlin.ranges.coerceIn

internal class SelectionPanelWidth(private val selected: GuiHudElementPatch) : (Float) -> GuiHudElementPatch {
    override fun invoke(delta: Float): GuiHudElementPatch =
        selected.copy(width = (selected.width + delta).coerceIn(30f, GuiHudDefaults.DESIGN_WIDTH))
}
