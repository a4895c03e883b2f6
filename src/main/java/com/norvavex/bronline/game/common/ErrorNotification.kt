/*
 * Wraps an error message in a JSON object of fixed values and hands it to the GUI manager's
 * incoming-packet handler under id 13, so it follows the same route as a packet from outside.
 */
package com.norvavex.bronline.game.common

import com.norvavex.bronline.game.GUIManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class ErrorNotification(
    val guiManager: GUIManager
) {
    companion object {
        const val KEY_O = "o"
        const val KEY_T = "t"
        const val KEY_D = "d"
        const val KEY_I = "i"
        const val KEY_S = "s"
    }

    fun showErrorNotification(message: String) {
        try {
            val json = JSONObject().apply {
                put(KEY_O, 1)
                put(KEY_T, 2)
                put(KEY_D, 2)
                put(KEY_I, message)
                put(KEY_S, -99)
            }
            guiManager.onPacketIncoming(13, json)

        } catch (e: Exception) {
            // The exception is recorded, not rethrown, so a failure to build or deliver the
            // notification does not reach the caller.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
