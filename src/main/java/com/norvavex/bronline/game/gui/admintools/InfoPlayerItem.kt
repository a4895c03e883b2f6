/*
 * Admin-tools data holder pairing a drawable resource id, a text label and an integer value.
 */
package com.norvavex.bronline.game.gui.admintools

import androidx.annotation.DrawableRes
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class InfoPlayerItem(
    @DrawableRes val imageRes: Int, val text: String, val value: Int,
)
