/*
 * Sends dialog menu events as small JSON objects to GUI id 14 through the GUIManager singleton. A
 * chosen item goes out as its index under "t". Opening and closing share t = -1 and are told apart
 * by "i". Every method catches any exception, reports it to Crashlytics and returns normally, so
 * callers never see a failure.
 */
package com.norvavex.bronline.game.gui.brDialogMenu

import com.norvavex.bronline.game.GUIManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class BrDialogMenuActionsWithJson {

    fun putJSONObject(getIndex: Int) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("t", getIndex)
            GUIManager.getInstance().sendJsonData(14, jsonObject)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun dialogOpened() {
        val jsonObject = JSONObject()
        try {
            // Here i is 0, while dialogClosed sends i = 1 with the same t = -1.
            jsonObject.put("t", -1)
            jsonObject.put("i", 0)
            GUIManager.getInstance().sendJsonData(14, jsonObject)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun dialogClosed() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("t", -1)
            jsonObject.put("i", 1)
            GUIManager.getInstance().sendJsonData(14, jsonObject)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
