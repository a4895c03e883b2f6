package com.norvavex.bronline.neizzir.network

/** One streaming download progress tick; [percent] helper for UI progress bars. */
data class DownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
) {
    /** 0..100, or -1 when total is unknown. */
    val percent: Int
        get() = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100) else -1
}
