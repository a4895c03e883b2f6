/*
 * Immutable screen state whose defaults give an empty uri, zero time, push-on-destroy enabled and
 * no close request.
 */
package com.norvavex.bronline.game.gui.videoPlayer

import com.norvavex.bronline.game.common.UiState
import com.norvavex.bronline.game.core.extension.empty

data class VideoPlayerUiState(
    val uri: String = String.empty(),
    val time: Int = 0,
    val isDestroyPushTimeEnable: Boolean = true,
    val isNeedClose: Boolean = false,
): UiState
