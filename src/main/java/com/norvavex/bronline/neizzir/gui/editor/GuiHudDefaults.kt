/*
 * Supplies the default HUD layout in a 1920 by 1080 design space, used both as a fallback for
 * single lookups and as the template that normalize applies to a user's patch.
 */
package com.norvavex.bronline.neizzir.gui.editor

object GuiHudDefaults {
    /**
     * Reference size of the design space; every default position plus size below stays within 1920
     * by 1080.
     */
    const val DESIGN_WIDTH = 1920f
    const val DESIGN_HEIGHT = 1080f

    /**
     * The order here sets the order of normalize's output; MONEY_DAILY and TOUCH_BUTTONS have no
     * entry.
     */
    val elements: List<GuiHudElementPatch> = listOf(
        GuiHudElementPatch(GuiHudElementIds.RADAR, 20f, 20f, 280f, 280f, colorOverrides = mapOf("hp" to "#FFFE4141", "armor" to "#FF544BBF", "border" to "#FFFFFFFF")),
        GuiHudElementPatch(GuiHudElementIds.CHAT, 320f, 20f, 900f, 244f),
        GuiHudElementPatch(GuiHudElementIds.MONEY_VALUE, 1620f, 132f, 300f, 52f, colorOverrides = mapOf("money" to "#FFFFFFFF", "backgroundVisible" to "1")),
        GuiHudElementPatch(GuiHudElementIds.DAILY_CASE, 1800f, 200f, 100f, 100f),
        GuiHudElementPatch(GuiHudElementIds.SPEEDOMETER, 640f, 880f, 640f, 180f, scale = 1.1f, colorOverrides = mapOf("speed" to "#FFF75514")),
        GuiHudElementPatch(GuiHudElementIds.HP_BAR, 64f, 266f, 180f, 10f, colorOverrides = mapOf("hp" to "#FFFE4141", "background" to "#70000000", "border" to "#00FFFFFF", "borderWidth" to "0", "radius" to "4")),
        GuiHudElementPatch(GuiHudElementIds.ARMOR_BAR, 64f, 282f, 180f, 10f, colorOverrides = mapOf("armor" to "#FF544BBF", "background" to "#70000000", "border" to "#00FFFFFF", "borderWidth" to "0", "radius" to "4")),
        GuiHudElementPatch(GuiHudElementIds.HP_ICON, 192f, 242f, 46f, 46f),
        GuiHudElementPatch(GuiHudElementIds.ARMOR_ICON, 238f, 34f, 46f, 46f),
        GuiHudElementPatch(GuiHudElementIds.CROSSHAIR, 900f, 480f, 120f, 120f),
        GuiHudElementPatch(GuiHudElementIds.WEAPON, 210f, 175f, 110f, 110f, colorOverrides = mapOf("shape" to "round", "backgroundVisible" to "1", "background" to "#99262837", "border" to "#FFFFFFFF", "borderWidth" to "2", "radius" to "16"))
    )

    /**
     * An unknown id yields a 160 by 80 box at the origin rather than null.
     */
    fun element(id: String): GuiHudElementPatch = elements.firstOrNull { it.id == id }
        ?: GuiHudElementPatch(id, 0f, 0f, 160f, 80f)

    // Keeps only the known elements, clamps their size and scale and layers their overrides over the defaults.
    fun normalize(patch: GuiHudPatch): GuiHudPatch {
        // If the patch repeats an id, the last entry wins.
        val byId = patch.elements.associateBy { it.id }
        // Walks the defaults rather than the patch, so entries with unknown ids are dropped and
        // missing ones are filled with their default.
        val normalized = elements.map { default ->
            val current = byId[default.id] ?: return@map default
            // User overrides win on key clashes because the right-hand map of + replaces values;
            // for example, a width of 5 becomes 20 and a scale of 4 becomes 3.5.
            current.copy(width = current.width.coerceAtLeast(20f), height = current.height.coerceAtLeast(20f), scale = current.scale.coerceIn(0.2f, 3.5f), colorOverrides = default.colorOverrides + current.colorOverrides)
        }
        return patch.copy(elements = normalized)
    }
}
