/*
 * The states a calendar day's bonus reward can be in; availability and non-receipt are split by
 * low or normal level.
 */
package com.norvavex.bronline.game.gui.calendar.model

/** The state of a calendar day's bonus reward, by the player's level. */
enum class CalendarBonusRewardState {
    NONE,
    AVAILABLE_LOW_LEVEL,
    AVAILABLE_NORM_LEVEL,
    NOT_RECEIVED,
    NOT_RECEIVED_LOW_LEVEL,
    RECEIVED,
}
