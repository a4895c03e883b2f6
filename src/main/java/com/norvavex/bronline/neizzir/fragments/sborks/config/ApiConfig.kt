package com.norvavex.bronline.neizzir.fragments.sborks.config

/**
 * Configuration of API and content mirrors.
 *
 * What it does:
 * - Describes base URLs for content and API mirrors.
 */
object ApiConfig {
    /**
     * MirrorState indices point into these lists, and index 0 is the default.
     */
    val CONTENT_BASES = listOf(
        "https://cdn.buildmirror.example",
        "https://cdnru.buildmirror.example"
    )

    /**
     * Same hosts as CONTENT_BASES in reverse order, so index 0 starts on the other host.
     */
    val API_BASES = listOf(
        "https://cdnru.buildmirror.example/api",
        "https://cdn.buildmirror.example/api"
    )
}
