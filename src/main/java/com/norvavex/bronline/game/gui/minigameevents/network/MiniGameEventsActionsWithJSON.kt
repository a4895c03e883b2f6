package com.norvavex.bronline.game.gui.minigameevents.network

import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject

/**
 * The mini-game screen's requests to the engine (GUI 30): "t" picks the request, 0 joins the
 * queue of a game (and role), 1 leaves the queue.
 */
class MiniGameEventsActionsWithJSON(private val guiManager: GUIManager) {

    fun sendTypeOfGame(game: Int, role: Int) {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 0).put("g", game).put("r", role))
    }

    fun sendStartGame(gameIndex: Int) = sendTypeOfGame(gameIndex, 0)

    fun sendExitQueue() {
        guiManager.sendJsonData(GUI_ID, JSONObject().put("t", 1))
    }

    private companion object {
        const val GUI_ID = 30
    }
}
