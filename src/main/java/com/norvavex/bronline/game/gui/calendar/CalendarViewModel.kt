/*
 * Declares the calendar package's icon size constant, a Float of 32.
 */
package com.norvavex.bronline.game.gui.calendar

const val ICON_SIZE = 32f
