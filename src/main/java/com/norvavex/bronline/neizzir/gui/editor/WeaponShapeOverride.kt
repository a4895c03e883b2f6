/*
 * Copies a patch with a "shape" entry holding values[which] added to its colorOverrides;
 * values[which] is read only on invoke, so a bad index fails there.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class WeaponShapeOverride(
    private val values: Array<String>,
    private val which: Int
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch =
        element.copy(colorOverrides = element.colorOverrides + ("shape" to values[which]))
}
