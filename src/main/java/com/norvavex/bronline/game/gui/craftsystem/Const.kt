/*
 * Holds shared constants for the older craft screens: JSON keys and request type codes, response
 * field names, window and main button identifiers, a click cooldown and a table of chance labels.
 * The main buttons adapter reads MAIN_BUTTON_CAR as its first highlighted position and
 * MIN_BLOCK_TIMER as its tap cooldown.
 */
package com.norvavex.bronline.game.gui.craftsystem

@Deprecated(message = "Старая реализация")
object Const {

    const val LOG_CRAFT = "LOG_CRAFT"

    // keys for json
    const val KEY_ITEM_ID = "item_id"
    const val KEY_DIRECTORY = "directory"
    const val KEY_T = "t"

    // gets for information
    const val GET_TABLE_SAW_LEVEL = "table_saw_level"
    const val GET_TYPE_WINDOW = "type"
    const val GET_SKILL_LEVEL = "skill_level"
    const val GET_MATERIALS_VALUE = "materials"
    const val GET_VIP_STATUS = "vip_status"
    const val GET_ACTION_STATUS = "status"
    const val GET_CRAFTING_PRICE = "price"
    const val GET_CRAFTING_CHANCE = "chance"

    const val STATUS_IS_TRUE = 1

    const val DEFAULT_DIRECTORY = 0
    const val DEFAULT_SKILL_LEVEL = -1
    const val GET_T_UPDATE_SKILL_LEVEL = 2

    const val T_THING_INFO = 0
    const val T_START_CRAFT = 1
    const val T_CLICK_MAIN_DIRECTORY = 3
    const val T_CLOSE_INTERFACE = 999

    /**
     * Milliseconds that must pass between directory taps; the buttons adapter compares the time
     * since the shared blockTimer against it and shows an error for faster taps.
     */
    const val MIN_BLOCK_TIMER = 2000L

    const val WINDOW_TABLE_SAW = 1
    const val WINDOW_WORKSHOP = 2

    /**
     * Positions of the main buttons in the adapter's list, so MAIN_BUTTON_CAR at 0 is the row
     * highlighted before any tap.
     */
    const val MAIN_BUTTON_CAR = 0
    const val MAIN_BUTTON_TOYS = 1
    const val MAIN_BUTTON_SKINS = 2
    const val MAIN_BUTTON_ACCESSORIES = 3

    /**
     * Five rows of four percentage strings, read by row and column; for example
     * craftingChance[0][2] is "60%".
     */
    val craftingChance: List<List<String>> = mutableListOf<List<String>>().apply {
        add(mutableListOf("50%", "50%", "60%", "70%"))
        add(mutableListOf("40%", "40%", "50%", "60%"))
        add(mutableListOf("30%", "30%", "40%", "50%"))
        add(mutableListOf("25%", "25%", "40%", "50%"))
        add(mutableListOf("20%", "20%", "40%", "50%"))
    }
}
