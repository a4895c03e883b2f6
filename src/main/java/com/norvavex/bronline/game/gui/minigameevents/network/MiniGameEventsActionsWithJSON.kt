/*
 * Each method builds one JSON object and sends it at once through GUIManager. No state is kept, so
 * the calls may come in any order.
 */
package com.norvavex.bronline.game.gui.minigameevents.network

import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject

/**
 * The mini-game screen's requests to the engine (GUI 30): "t" picks the request, 0 joins the
 * queue of a game (and role), 1 leaves the queue; the lobby's requests follow with the keys of the
 * lobby packets ("i" a player's id, "n" a nickname): 2 asks for the players to invite, 3 invites
 * one, 4 excludes one, 5 starts the lobby's game.
 */
class MiniGameEventsActionsWithJSON(private val guiManager: GUIManager) {

    fun sendTypeOfGame(game: Int, role: Int) {
        // For example, game 2 with role 1 sends {"t":0,"g":2,"r":1}.
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 0).put("g", game).put("r", role))
    }

    /**
     * A game without roles joins its queue with role 0.
     */
    fun sendStartGame(gameIndex: Int) = sendTypeOfGame(gameIndex, 0)

    fun sendExitQueue() {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 1))
    }

    fun sendInviteListRequest() {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 2))
    }

    fun sendInvitePlayer(playerId: Int) {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 3).put("i", playerId))
    }

    fun sendKickPlayer(nickName: String) {
        // Here the player is named by nickname, while an invite names them by id.
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 4).put("n", nickName))
    }

    /**
     * Carries nothing but the type.
     */
    fun sendStartLobbyGame() {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 5))
    }

    private companion object {
        const val GUI_ID = 30
    }
}
