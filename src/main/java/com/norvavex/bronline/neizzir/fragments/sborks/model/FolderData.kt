package com.norvavex.bronline.neizzir.fragments.sborks.model

/**
 * Lightweight folder model.
 */
data class FolderData(
    val folderName: String,
    val updateDate: String,
    val downloadCount: Int,
    val isNew: Boolean,
    val likeCount: Int, // Total likes count
    val hasVideo: Boolean = false
)
