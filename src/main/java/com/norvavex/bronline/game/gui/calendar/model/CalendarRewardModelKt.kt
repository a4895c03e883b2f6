/*
 * Alpha for received reward cards, exposed to Java as CalendarRewardModelKt.
 */
@file:JvmName("CalendarRewardModelKt")

package com.norvavex.bronline.game.gui.calendar.model

const val ALPHA_FOR_RECEIVED_ITEM = 0.7f
