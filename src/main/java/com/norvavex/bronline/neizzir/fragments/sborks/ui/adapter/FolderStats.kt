package com.norvavex.bronline.neizzir.fragments.sborks.ui.adapter

/**
 * Pure UI value holder for a folder's download/like/video stats.
 */
data class FolderStats(
    val downloads: Int,
    val likes: Int,
    val hasVideo: Boolean
)
