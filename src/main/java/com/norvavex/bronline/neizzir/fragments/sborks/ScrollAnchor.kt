package com.norvavex.bronline.neizzir.fragments.sborks

/**
 * Snapshot of the first visible folder row: its folder name and top offset.
 */
internal data class ScrollAnchor(
    val folderName: String,
    val topOffset: Int
)
