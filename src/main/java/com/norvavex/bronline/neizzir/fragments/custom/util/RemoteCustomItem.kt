/*
 * Holds one remote custom item with its id, remote path, file list, optional preview, logo, video
 * and info paths, and install files; fromFiles hands building to RemoteCustomIndex.buildItems.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

data class RemoteCustomItem(
    val id: String,
    val remotePath: String,
    val files: List<RemoteCustomFile>,
    val previewPath: String? = null,
    val logoPath: String? = null,
    val videoPath: String? = null,
    val infoPath: String? = null,
    val installPaths: List<RemoteCustomFile> = emptyList()
) {
    companion object {
        fun fromFiles(remotePath: String, files: List<RemoteCustomFile>) = RemoteCustomIndex.buildItems(remotePath, files)
    }
}
