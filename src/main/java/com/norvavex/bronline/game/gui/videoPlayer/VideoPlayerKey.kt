/*
 * Holds the JSON key names used in video player payloads.
 */
package com.norvavex.bronline.game.gui.videoPlayer

object VideoPlayerKey {
    const val VIDEO_PLAYER_URL_VIDEO = "url"
    const val VIDEO_PLAYER_TIME = "time"
}
