package com.norvavex.bronline.game.gui.minigameevents

import android.graphics.Bitmap
import com.norvavex.bronline.game.common.UiState
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem

/** The mini-game screen: the event's games and backgrounds, the choice made and the open dialogs. */
data class MiniGamesUiState(
    val type: Int = 0,
    val games: List<MiniGameEventsChooseGameItem> = emptyList(),
    val backgroundsGames: Map<String, Bitmap?> = emptyMap(),
    val selectedGame: MiniGameEventsChooseGameItem? = null,
    val selectedRole: MiniGameEventsChooseGameItem? = null,
    val isSelectedGame: Boolean = false,
    val isSelectedRole: Boolean = false,
    val isShowRoles: Boolean = false,
    val isShowInfo: Boolean = false,
    val isShowInfoRole: Boolean = false,
    val isShowExitWarning: Boolean = false,
    val clickStart: Boolean = false,
    val clickExit: Boolean = false,
) : UiState
