/*
 * Keeps the video address and the watched time in one UI state flow. The time is saved while the
 * video plays and is sent to the engine when the screen closes.
 */
package com.norvavex.bronline.game.gui.videoPlayer

import com.norvavex.bronline.game.common.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** The video screen's state: the video the engine asked for and the seconds watched so far. */
class VideoPlayerViewModel(private val actionWithJSON: VideoActionWithJSON) : BaseViewModel<VideoPlayerUiState>() {

    override val _uiState = MutableStateFlow(VideoPlayerUiState())
    override val uiState: StateFlow<VideoPlayerUiState> = _uiState.asStateFlow()

    fun init(json: JSONObject) {
        // Only the URL key of the opening JSON is read.
        _uiState.update { it.copy(uri = json.optString(VideoPlayerKey.VIDEO_PLAYER_URL_VIDEO)) }
    }

    fun saveTime(time: Int) {
        // Only stored; nothing is sent until sendCloseScreen.
        _uiState.update { it.copy(time = time) }
    }

    /**
     * Tells the engine how long the video was watched. With [isDestroyPushTimeEnable] false (the
     * close button) the screen closes and its teardown sends the time no second time.
     */
    fun sendCloseScreen(time: Int, isDestroyPushTimeEnable: Boolean = true) {
        // Sent in both cases; with the default true, the state is left as it is.
        actionWithJSON.sendCloseScreen(time)
        if (!isDestroyPushTimeEnable) {
            // The flag and isNeedClose are set in one update, so the screen closes with the time
            // already sent.
            _uiState.update { it.copy(time = time, isDestroyPushTimeEnable = false, isNeedClose = true) }
        }
    }
}
