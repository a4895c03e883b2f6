/*
 * Describes one archive file: path, size, modification time, texture count, support flag.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

import java.io.File

data class BpcArchiveItem(
    val file: File,
    val relativePath: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val textureCount: Int,
    val supported: Boolean
)
