/*
 * Immutable snapshot of a batch download's position in the file list and its byte counts.
 */
package com.norvavex.bronline.neizzir.activities.main.game

data class DownloadProgress(
    val currentFile: String,
    val currentIndex: Int,
    val totalFiles: Int,
    val bytesDownloaded: Long,
    val totalBytes: Long
)
