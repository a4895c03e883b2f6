/*
 * Builds a JSON payload holding the video time and sends it through GUIManager under screen id 61.
 */
package com.norvavex.bronline.game.gui.videoPlayer

import com.norvavex.bronline.game.GUIManager
import org.json.JSONObject

class VideoActionWithJSON(private val guiManager: GUIManager) {
    private val screen = 61


    fun sendCloseScreen(time: Int) {
        val jsonObject = JSONObject()
        jsonObject.put(VideoPlayerKey.VIDEO_PLAYER_TIME, time)
        guiManager.sendJsonData(screen, jsonObject)
    }
}
