package com.norvavex.bronline.neizzir.fragments.sborks.config

/**
 * Tracks currently active mirror indices for content and API.
 *
 * What it does:
 * - Holds current mirror indices for content and API.
 */
object MirrorState {
    /**
     * Volatile makes index changes visible across threads; each index must stay below its list's
     * size, or the lookup throws.
     */
    @Volatile var contentIndex = 0
    @Volatile var apiIndex = 0

    fun content(): String = ApiConfig.CONTENT_BASES[contentIndex]
    fun api(): String = ApiConfig.API_BASES[apiIndex]
}
