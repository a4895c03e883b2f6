/*
 * The states of a calendar day's main reward. Normal rewards have one state each for available,
 * not received, received and timer; epic ones split availability, non-receipt and timer by level.
 */
package com.norvavex.bronline.game.gui.calendar.model

/** The state of a calendar day's main reward (normal or epic, by the player's level). */
enum class CalendarMainRewardState {
    NONE,
    NORM_AVAILABLE,
    NORM_NOT_RECEIVED,
    NORM_RECEIVED,
    NORM_TIMER,
    EPIC_AVAILABLE_LOW_LEVEL,
    EPIC_AVAILABLE_NORW_LEVEL,
    EPIC_NOT_RECEIVED_LOW_LEVEL,
    EPIC_NOT_RECEIVED_NORW_LEVEL,
    EPIC_RECEIVED,
    EPIC_TIMER_LOW_LEVEL,
    EPIC_TIMER_NORM_LEVEL,
}
