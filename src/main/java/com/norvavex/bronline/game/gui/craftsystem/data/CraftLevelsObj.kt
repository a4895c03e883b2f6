package com.norvavex.bronline.game.gui.craftsystem.data

/**
 * Both levels are mutable vars, and equals and hashCode follow their current values.
 */
@Deprecated("Старая реализация")
data class CraftLevelsObj (
    var tableSawLevel: Int, // уровень пилорамы player
    var skillLevel: Int, // уровень скилла крафта
)
