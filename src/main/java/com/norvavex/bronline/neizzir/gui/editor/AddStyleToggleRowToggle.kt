/*
 * Builds an element transform that stores a boolean style flag as a string under key in
 * colorOverrides.
 */
package com.norvavex.bronline.neizzir.gui.editor

internal class AddStyleToggleRowToggle(
    private val key: String,
    private val checked: Boolean,
) : (GuiHudElementPatch) -> GuiHudElementPatch {
    override fun invoke(element: GuiHudElementPatch): GuiHudElementPatch {
        // Writes "1" when checked and "0" otherwise, replacing any earlier value for key in a
        // copy.
        return element.copy(
            colorOverrides = element.colorOverrides + (key to if (checked) "1" else "0"),
        )
    }
}
