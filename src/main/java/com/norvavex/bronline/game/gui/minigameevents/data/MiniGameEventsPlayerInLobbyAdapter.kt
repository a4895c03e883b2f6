package com.norvavex.bronline.game.gui.minigameevents.data

/** A player in the mini-game lobby, as the engine names them. */
data class MiniGameEventsPlayerInLobbyAdapter(
    val name: String,
    val id: Int,
)
