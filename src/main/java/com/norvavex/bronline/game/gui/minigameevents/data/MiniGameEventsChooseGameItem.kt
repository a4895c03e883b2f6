package com.norvavex.bronline.game.gui.minigameevents.data

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.norvavex.bronline.game.core.extension.empty

/**
 * A game (or a role of a role game) on the mini-game screen: its title, icon and queue text, and
 * whether it is the chosen tile.
 */
data class MiniGameEventsChooseGameItem(
    val gameIndex: Int = 0,
    val header: String = String.empty(),
    @DrawableRes val drawableIcon: Int = 0,
    val waitingPlayers: String = String.empty(),
    @StringRes val descriptionResource: Int? = null,
    val descriptionText: String = String.empty(),
    val preselectedTileImg: Bitmap? = null,
    val tileImg: Bitmap? = null,
    val index: Int = 0,
    val isRoleGame: Boolean = false,
    val roles: List<MiniGameEventsChooseGameItem>? = null,
    var isSelected: Boolean = false,
)
