/*
 * Builds small JSON objects for the craft screen and hands them to GUIManager. Requests go out
 * through sendJsonData with id 49, and the t field tells them apart. showError does not send
 * anything; it feeds a local notice back in as incoming packet 13. When guiManager is null nothing
 * is sent, but the send methods still log, and they log any exception instead of throwing it.
 */
package com.norvavex.bronline.game.gui.craftsystem.network

import android.util.Log
import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject

class CraftSystemActionWithJSON(private val guiManager: GUIManager?) {

    /**
     * typeT is the only thing that separates an item click from a craft request, so the caller
     * chooses the action by the t value it passes.
     */
    fun sendClickThingOrCraft(typeT: Int, itemId: Int) {
        val json = JSONObject()

        try {
            json.put("t", typeT)
            json.put("item_id", itemId)
            guiManager?.sendJsonData(49, json)

            Log.v("LOG_CRAFT", "t = $typeT, item_id = $itemId")
        } catch (e: Exception) {
            Log.v("LOG_CRAFT", Log.getStackTraceString(e))
        }
    }

    fun sendClickDirectory(newDirectory: Int) {
        val json = JSONObject()

        try {
            json.put("t", 3)
            json.put("directory", newDirectory)
            guiManager?.sendJsonData(49, json)

            Log.v("LOG_CRAFT", "t = 3, directory = $newDirectory")
        } catch (e: Exception) {
            Log.v("LOG_CRAFT", Log.getStackTraceString(e))
        }
    }

    fun sendCloseInterface() {
        val json = JSONObject()

        try {
            json.put("t", 999)
            guiManager?.sendJsonData(49, json)

            Log.v("LOG_CRAFT", "t = 999")
        } catch (e: Exception) {
            Log.v("LOG_CRAFT", Log.getStackTraceString(e))
        }
    }

    /**
     * Because this starts at zero, the first showError call always passes the time check.
     */
    private var blockTimerForShowError: Long = 0
    private val minTimerForBlockError = 1000
    /**
     * Throttles the notice. Once one is shown at time T, a call at T+400 ms is dropped because 400
     * < 1000. A call at T+1200 ms shows the notice again and resets the timer.
     */
    fun showError() {
        if (System.currentTimeMillis() - blockTimerForShowError >= minTimerForBlockError) {
            blockTimerForShowError = System.currentTimeMillis()

            // уведомление передаётся в GUIManager как входящий пакет 13
            val json = JSONObject()

            try {
                json.put("o", 1)
                json.put("t", 2)
                json.put("d", 2)
                json.put("i", "Немного подождите")
                json.put("s", -1)

                guiManager?.onPacketIncoming(13, json)
            } catch (e: Exception) {
            }
        }
    }
}
