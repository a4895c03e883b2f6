/*
 * Builds the Christmas tree screen's requests as small JSON objects and hands them to GUIManager
 * under GUI_ID. Every request goes through send; only closing uses notifyGUIClosed instead.
 */
package com.norvavex.bronline.game.gui.christmastree

import com.norvavex.bronline.game.GUIManager
import javax.inject.Inject
import org.json.JSONObject

/**
 * The Christmas tree screen's messages to the engine, under [GUI_ID]. Each request carries its type
 * in "t", the same type the engine's reply comes back with (1/2 open the player's or the server's
 * tree, 3 is an upgrade, whose slot goes in "eid" as in the reply, 4/5 the top lists, 0 an event
 * such as opening a gift).
 */
class ChristmasTreeActionWithJSON @Inject constructor(private val guiManager: GUIManager) {

    /**
     * The caller's value goes into "t" unchecked; sendTopListOpen builds the same one-key object
     * from its own argument.
     */
    fun sendOpenScreen(typeChristmasTree: Int) = send(JSONObject().put(KEY_TYPE, typeChristmasTree))

    fun sendChristmasTreeUpgradeClick(positionUpgrade: Int) =
        send(JSONObject().put(KEY_TYPE, TYPE_UPGRADE).put(KEY_UPGRADE_SLOT, positionUpgrade))

    /**
     * Sends {"t":0} alone, without any "eid".
     */
    fun sendGiftOpen() = send(JSONObject().put(KEY_TYPE, TYPE_EVENT))

    fun sendTopListOpen(typeTopList: Int) = send(JSONObject().put(KEY_TYPE, typeTopList))

    /** Closing the screen is told to the engine as the close of its GUI. */
    fun sendCloseScreen() = guiManager.notifyGUIClosed(GUI_ID, null)

    private fun send(json: JSONObject) = guiManager.sendJsonData(GUI_ID, json)

    companion object {
        /** No file names the tree's GUI id; this one is free among the ids the game uses. */
        const val GUI_ID = 65
        const val KEY_TYPE = "t"
        const val KEY_UPGRADE_SLOT = "eid"
        const val TYPE_EVENT = 0
        const val TYPE_UPGRADE = 3
    }
}
