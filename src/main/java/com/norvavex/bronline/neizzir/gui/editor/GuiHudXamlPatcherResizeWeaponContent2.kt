package com.norvavex.bronline.neizzir.gui.editor

import org.w3c.dom.Element

// Matches the button bound to the weapon switch command.
internal object GuiHudXamlPatcherResizeWeaponContent : (Element) -> Boolean {
    /**
     * Substring match, so any command containing SwitchWeaponCommand qualifies; the tag check is
     * case-sensitive.
     */
    override fun invoke(element: Element): Boolean =
        element.tagName == "Button" && element.getAttribute("Command").contains("SwitchWeaponCommand")
}
