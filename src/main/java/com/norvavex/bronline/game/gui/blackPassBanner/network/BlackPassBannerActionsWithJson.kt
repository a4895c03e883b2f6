/*
 * Wraps a button action number in a JSON object under key "t" and sends it through the injected
 * GUIManager, tagged with GUI id 35.
 */
package com.norvavex.bronline.game.gui.blackPassBanner.network

import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject
import javax.inject.Inject

class BlackPassBannerActionsWithJson @Inject constructor(private val guiManager: GUIManager) {

    private val guiId = 35

    fun clickOnButton(action: Int) {
        val tag = "t"
        val jsonObject = JSONObject()
        jsonObject.put(tag, action)
        guiManager.sendJsonData(guiId, jsonObject)
    }
}
