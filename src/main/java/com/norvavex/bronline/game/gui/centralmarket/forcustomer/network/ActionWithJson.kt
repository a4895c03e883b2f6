/*
 * Builds small JSON messages for the customer side of the central market and sends each through
 * GUIManager.sendJsonData with the code 54; the "t" field tells them apart.
 */
package com.norvavex.bronline.game.gui.centralmarket.forcustomer.network

import com.norvavex.bronline.game.GUIManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class ActionWithJson {

    fun buyCurrentItem(itemSlot: Int, itemValue: Int) {
        val myJson = JSONObject()
        try {
            myJson.put("t", 1)
            myJson.put("slot", itemSlot)
            myJson.put("value", itemValue)
            GUIManager.getInstance().sendJsonData(54, myJson)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun closeCustomerInterface() {
        val myJson = JSONObject()
        try {
            myJson.put("t", 2)
            GUIManager.getInstance().sendJsonData(54, myJson)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
