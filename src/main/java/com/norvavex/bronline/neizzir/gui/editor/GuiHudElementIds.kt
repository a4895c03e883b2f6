/*
 * Holds the string ids of HUD elements, matched exactly against patch ids in lookups such as
 * GuiHudDefaults.element.
 */
package com.norvavex.bronline.neizzir.gui.editor

object GuiHudElementIds {
    const val RADAR = "Radar"
    const val CHAT = "Chat"
    const val MONEY_VALUE = "MoneyBlock"
    const val MONEY_DAILY = "MoneyAndDaily"
    const val DAILY_CASE = "DailyCase"
    const val SPEEDOMETER = "OldSpeedometer"
    const val HP_ICON = "HpIcon"
    const val HP_BAR = "HpProgress"
    const val ARMOR_ICON = "ArmorIcon"
    const val ARMOR_BAR = "ArmorProgress"
    const val CROSSHAIR = "CrossHair"
    const val WEAPON = "Weapon"
    const val TOUCH_BUTTONS = "TouchButtonsItems"

    /**
     * Lists eleven of the thirteen ids, leaving out MONEY_DAILY and TOUCH_BUTTONS, which is the
     * same set GuiHudDefaults has entries for, in a different order.
     */
    val editableIds: List<String> = listOf(RADAR, CHAT, MONEY_VALUE, DAILY_CASE, SPEEDOMETER, HP_BAR, ARMOR_BAR, HP_ICON, ARMOR_ICON, CROSSHAIR, WEAPON)
}
