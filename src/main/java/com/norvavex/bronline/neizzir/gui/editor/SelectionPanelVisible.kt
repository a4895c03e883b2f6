/*
 * Returns a function that copies any patch with visible set to the captured flag.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class SelectionPanelVisible(private val checked: Boolean) : (GuiHudElementPatch) -> GuiHudElementPatch {
    override fun invoke(it: GuiHudElementPatch): GuiHudElementPatch = it.copy(visible = checked)
}
