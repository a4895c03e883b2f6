/*
 * Named constants for the mini-game events screens: item indices, adapter text spacing and size,
 * and game values whose fourth entry is 8, not 4.
 */
package com.norvavex.bronline.game.gui.minigameevents

object MiniGameEventsConstants {
    const val MINI_GAME_EVENTS_ITEM_ZERO = 0
    const val MINI_GAME_EVENTS_ITEM_ONE = 1
    const val MINI_GAME_EVENTS_ITEM_TWO = 2
    const val MINI_GAME_EVENTS_ITEM_THREE = 3

    const val MINI_GAME_EVENTS_LINE_SPACING_MULT = 1f
    const val MINI_GAME_EVENTS_LINE_SPACING_ADD = 0.3f
    const val MINI_GAME_EVENTS_ADAPTER_TEXT_SIZE = 20f

    const val MINI_GAME_EVENTS_GAME_ONE = 1
    const val MINI_GAME_EVENTS_GAME_TWO = 2
    const val MINI_GAME_EVENTS_GAME_THREE = 3
    const val MINI_GAME_EVENTS_GAME_FOUR = 8
}
