/*
 * Stateless entry point that passes a context and video key to VideoPlayerActivity.start, so
 * teardown has nothing to release.
 */
package com.norvavex.bronline.neizzir.video

import android.content.Context

object VideoPlayerManager {

    fun showVideo(context: Context, videoKey: String) {
        VideoPlayerActivity.start(context, videoKey)
    }

    fun onDestroy() {
        // no-op
    }
}
