package com.norvavex.bronline.neizzir.gui.editor

/**
 * Adds or replaces the override for this key and keeps all other overrides.
 */
private fun pickColorOnOk(key: String, hex: String): (GuiHudElementPatch) -> GuiHudElementPatch =
    { selected -> selected.copy(colorOverrides = selected.colorOverrides + (key to hex)) }
