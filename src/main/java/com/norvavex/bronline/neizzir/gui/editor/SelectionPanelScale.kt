/*
 * Shifts the captured patch's scale by delta and clamps it to 0.2–3.5, so 3.4 plus 0.3 gives 3.5.
 */
package com.norvavex.bronline.neizzir.gui.editor

import kotlin.ranges.coerceIn

internal class SelectionPanelScale(private val selected: GuiHudElementPatch) : (Float) -> GuiHudElementPatch {
    override fun invoke(delta: Float): GuiHudElementPatch =
        selected.copy(scale = (selected.scale + delta).coerceIn(0.2f, 3.5f))
}
