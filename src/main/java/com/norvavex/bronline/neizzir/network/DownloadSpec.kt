package com.norvavex.bronline.neizzir.network

import java.io.File

/**
 * Streaming-download request.
 *
 * [expectedSize], [expectedSha1] and [expectedSha256] are optional integrity hints;
 * [resume] asks to continue a partial download.
 */
data class DownloadSpec(
    val destination: File,
    val expectedSize: Long? = null,
    val expectedSha1: String? = null,
    val resume: Boolean = true,
    val expectedSha256: String? = null,
)
