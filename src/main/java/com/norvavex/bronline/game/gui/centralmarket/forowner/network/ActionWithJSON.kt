/*
 * Builds small JSON messages for owner actions on the market and sends each one through GUIManager
 * under the same id, 53. The "t" field carries the action code, and "slot" and "value" are added
 * when the action concerns one cell. Any exception thrown while building or sending is recorded to
 * Crashlytics and not rethrown, so callers never see a failure.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.network

import com.norvavex.bronline.game.GUIManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class ActionWithJSON {

    fun actionWithItem(actionKey: Int, currentSlot: Int) {
        val sendJson = JSONObject()
        try {
            sendJson.put("t", actionKey)
            sendJson.put("slot", currentSlot)
            GUIManager.getInstance().sendJsonData(53, sendJson)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    fun applyReadyItemForCell(currentSlot: Int, itemValue: Int) {
        val sendJson = JSONObject()
        try {
            // Unlike actionWithItem, the action code here is fixed at 9 and does not come from the
            // caller.
            sendJson.put("t", 9)
            sendJson.put("slot", currentSlot)
            sendJson.put("value", itemValue)
            GUIManager.getInstance().sendJsonData(53, sendJson)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun otherAction(actionKey: Int) {
        val sendJson = JSONObject()
        try {
            sendJson.put("t", actionKey)
            GUIManager.getInstance().sendJsonData(53, sendJson)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
